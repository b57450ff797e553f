/*
 * Provides one shared no-argument function value whose invocation does nothing and returns Unit.
 */
package com.syvator.systemcall

val IGNORE: () -> Unit = {}
