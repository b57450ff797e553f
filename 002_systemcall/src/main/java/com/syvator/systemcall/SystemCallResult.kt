/*
 * Represents a command outcome as a Success with output, or as a Failure for a timeout, an exit
 * code or a caught throwable. onSuccess and onFailure run a suspend action only on the matching
 * branch and return the same result, so calls can be chained; throwing yields stdout or throws.
 */
package com.syvator.systemcall

sealed class SystemCallResult {
    abstract fun success(): Boolean
    suspend fun onFailure(action: suspend (Failure) -> Unit): SystemCallResult {
        when (this) {
            is Failure -> action(this)
            is Success -> IGNORE
        }
        return this
    }

    suspend fun onSuccess(action: suspend (Success) -> Unit): SystemCallResult {
        when (this) {
            is Success -> action(this)
            is Failure -> IGNORE
        }
        return this
    }

    data class Success(val stdout: String, val stderr: String? = null) : SystemCallResult() {
        override fun success() = true
    }

    sealed class Failure : SystemCallResult() {
        abstract val error: Throwable

        object Timeout : Failure() {
            /**
             * Builds a new exception on each read, with the object's text as message.
             */
            // Qualified so it does not resolve to the nested Failure.Exception class
            override val error: Throwable
                get() = java.lang.Exception(toString())

            override fun success() = false
        }

        data class ExitCode(
            val exitCode: Int,
            val stdout: String,
            val stderr: String
        ) : Failure() {
            /**
             * The message is the data-class toString, so it carries the exit code, stdout and
             * stderr.
             */
            override val error: Throwable
                get() = java.lang.Exception(toString())

            override fun success() = exitCode == 0
        }

        data class Exception(override val error: Throwable) : Failure() {
            override fun success() = false
        }
    }

    /**
     * Every result that is not a Success throws here with the result's toString as message,
     * including an ExitCode whose success() is true.
     */
    @Throws(Exception::class)
    fun throwing(): String = when (this) {
        is Success -> stdout
        else -> throw Exception(this.toString())
    }
}
