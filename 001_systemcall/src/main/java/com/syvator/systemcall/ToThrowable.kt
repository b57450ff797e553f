/*
 * Wraps a Failure in an Exception, without throwing it; the message is the Failure's toString()
 * text.
 */
package com.syvator.systemcall

fun SystemCallResult.Failure.toThrowable(): Throwable = Exception(toString())
