/*
 * Holds the settings for one external command, filled in through a builder lambda and copied into
 * read-only properties.
 */
package com.syvator.systemcall

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class SystemCall private constructor(builder: Builder) {
    val timeout: Duration = builder.timeout
    /**
     * cmd must be set in the block, or this unwrap throws a NullPointerException.
     */
    val cmd: String = builder.cmd!!
    val workDir: String = builder.workDir
    val log: (String) -> Unit = builder.log

    companion object{
        /**
         * Enables SystemCall { cmd = ... }; any field the block leaves unset keeps its Builder
         * default.
         */
        operator fun invoke(block: Builder.() -> Unit): SystemCall {
            return Builder().apply(block).build()
        }
    }

    class Builder {
        var timeout: Duration = 30.toDuration(DurationUnit.SECONDS)
        var cmd: String? = null
        var workDir: String = "/tmp"
        var log: (String) -> Unit = { println("systemcall-> $it") }

        @PublishedApi
        internal fun build(): SystemCall = SystemCall(this)
    }
}
