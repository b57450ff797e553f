/*
 * Marker exceptions for a command that timed out or exited nonzero.
 */
package com.syvator.systemcall

internal sealed class ExecException : Exception() {
    object Timeout : ExecException()
    object ExitCode : ExecException()
}
