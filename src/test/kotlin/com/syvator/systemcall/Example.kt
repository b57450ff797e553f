package com.syvator.systemcall

import kotlinx.coroutines.runBlocking

// The README's example: run a command line, then use the result.
fun main() {
    runBlocking {
        systemCall("echo 'hello from systemcall'")
            .onSuccess { println("stdout: ${it.stdout.trim()}") }
            .onFailure { println("failed: ${it.error.message}") }
    }
}
