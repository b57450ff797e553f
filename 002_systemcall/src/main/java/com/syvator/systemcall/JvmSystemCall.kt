package com.syvator.systemcall

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Jvm impl of [SystemCall.execute]
 */
suspend fun SystemCall.execute(): SystemCallResult = withContext(Dispatchers.IO) {
    // These are declared outside try so the catch branch can read them; it reads them only for
    // ExitCode, which is thrown after all three are set.
    lateinit var process: Process
    lateinit var inLogger: LoggingReader
    lateinit var errLogger: LoggingReader

    try {

        // build the process
        val processBuilder = ProcessBuilder(shellSplit(cmd))
        processBuilder.directory(workDir.toJavaFile().apply { mkdirs() })
        processBuilder.redirectOutput(ProcessBuilder.Redirect.PIPE)
        processBuilder.redirectError(ProcessBuilder.Redirect.PIPE)

        process = processBuilder.start()

        // setup loggers
        inLogger = LoggingReader(process.inputStream.bufferedReader(), log)
        errLogger = LoggingReader(process.errorStream.bufferedReader(), log)
        val loggerScope = CoroutineScope(Dispatchers.IO).apply {
            launch { inLogger.start() }
            launch { errLogger.start() }
        }

        // The return value is ignored
        // and the isAlive check below detects a timeout.
        process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)

        // let the loggers start, then shut them down; each stops at the end of its pipe
        delay(100)
        loggerScope.cancel()

        // handle failures
        if (process.isAlive) {
            process.destroy()
            throw ExecException.Timeout
        }
        // wait for the loggers to read what is left in the pipes
        loggerScope.coroutineContext.job.join()
        if (process.exitValue() != 0) throw ExecException.ExitCode

        SystemCallResult.Success(
            inLogger.buf.trim(),
            errLogger.buf.trim()
        )

    } catch (ee: Throwable) {

        // This when is the value of the catch branch. ExecException cases are singletons, matched
        // by equality.
        when (ee) {
            ExecException.ExitCode -> SystemCallResult.Failure.ExitCode(
                process.exitValue(),
                inLogger.buf.trim(),
                errLogger.buf.trim()
            )

            ExecException.Timeout -> SystemCallResult.Failure.Timeout
            else -> SystemCallResult.Failure.Exception(ee)
        }
    }
}

private fun String.toJavaFile() = File(this)
