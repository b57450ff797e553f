/*
 * Unwraps a result: Success yields stdout, and Failure throws an Exception carrying its toString()
 * text.
 */
package com.syvator.systemcall

fun SystemCallResult.throwing(): String =
    when (this) {
        is SystemCallResult.Success -> {
            stdout
        }

        is SystemCallResult.Failure -> {
            throw Exception(toString())
        }
    }
