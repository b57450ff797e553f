package com.syvator.systemcall

import java.io.BufferedReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Convenience class to log [reader] to [log] and
 * store the captured value in [buf]
 */
internal class LoggingReader(
    private val reader: BufferedReader,
    private val log: (String) -> Unit,
) {

    // Lines are appended to a builder, so a long output is not copied again for every line.
    private val lines = StringBuilder()
    val buf: String get() = lines.toString()

    suspend fun start() = withContext(Dispatchers.IO) {
        // This loop never ends on its own. It stops only when its coroutine is cancelled, at the
        // delay, which it reaches only once the stream has no line to give.
        while (true) {
            val line = reader.readLine()
            if (line != null) {
                lines.append(line).append('\n')
                log(line)
            } else {
                // After end of stream, readLine returns null, so this polls every 10 ms.
                delay(10) // buffer
            }
        }
    }
}
