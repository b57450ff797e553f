/*
 * Holds per-call settings; the timeout defaults to thirty seconds.
 */
package com.syvator.systemcall

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

data class SystemCallOptions(
    val timeout: Duration = 30.toDuration(DurationUnit.SECONDS)
)
