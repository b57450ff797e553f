package com.syvator.systemcall

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Execute system command.
 *
 * @param cmd system command line, split into program and arguments.
 * @param options [SystemCallOptions] instance for options.
 * @param dir the working directory of the command.
 * @return instance of [SystemCallResult].
 */
suspend fun systemCall(
    cmd: String,
    options: SystemCallOptions = SystemCallOptions(),
    dir: String = "/tmp"
) = newExecImpl(shellSplit(cmd), dir, options)

/**
 * Execute system command.
 *
 * @param cmds the program followed by its arguments.
 * @param options [SystemCallOptions] instance for options.
 * @param dir the working directory of the command.
 * @return instance of [SystemCallResult].
 */
suspend fun systemCall(
    cmds: List<String>,
    options: SystemCallOptions = SystemCallOptions(),
    dir: String = "/tmp"
) = newExecImpl(cmds, dir, options)


suspend fun oldExecImpl(cmds: List<String>, dir: File, options: SystemCallOptions) =
    withContext(Dispatchers.IO) {
        local(dir, cmds, options).onFailure { throw it.error }.also {
            println("res.out $it")
        }
    }

private fun local(
    dir: File,
    cmds: List<String>,
    options: SystemCallOptions
): SystemCallResult {
    val proc =
        ProcessBuilder(cmds).directory(dir).start()
    proc.waitFor(options.timeout.inWholeSeconds, TimeUnit.SECONDS)
    val returnCode = proc.exitValue()
    val out = proc.inputStream.bufferedReader().readText()
    val err = proc.errorStream.bufferedReader().readText()
    return if (returnCode == 0) {
        SystemCallResult.Success(out, err)
    } else SystemCallResult.Failure.ExitCode(returnCode, out, err)
}

private suspend fun newExecImpl(cmds: List<String>, dir: String, options: SystemCallOptions) =
    withContext(Dispatchers.IO) {
        var res: SystemCallResult? = null

        var proc: Process? = null
        runCatching {
            val pb = ProcessBuilder(cmds)
            val largeDir = File(dir)
            largeDir.mkdirs()
            val p = pb.directory(largeDir).start()
            // The timeout is truncated to whole seconds, so 1500 ms waits 1 s and anything under 1
            // s does not wait at all.
            p.waitFor(options.timeout.inWholeSeconds, TimeUnit.SECONDS)
            // This is set before either ExecException is thrown, so the ExitCode branch can rely
            // on proc!!.
            proc = p
            // exitValue throws while the process is running, so the timeout is detected here
            // first.
            if (p.isAlive) {
                throw ExecException.Timeout
            }

            val returnCode = p.exitValue()
            when (returnCode == 0) {
                true -> Unit
                else -> throw ExecException.ExitCode

            }
        }.onSuccess {
            res = SystemCallResult.Success(
                proc!!.inputStream.bufferedReader().readText(),
                proc!!.errorStream.bufferedReader().readText()
            )
        }.onFailure { e ->
            res = when (e) {
                is ExecException -> when (e) {
                    ExecException.ExitCode -> {
                        val p = proc!!
                        val returnCode = p.exitValue()
                        val out = p.inputStream.bufferedReader().readText()
                        val err = p.errorStream.bufferedReader().readText()
                        SystemCallResult.Failure.ExitCode(returnCode, out, err)
                    }
                    ExecException.Timeout -> SystemCallResult.Failure.Timeout
                }
                else -> SystemCallResult.Failure.Exception(e)
            }
        }
        // Exactly one of onSuccess or onFailure has assigned res.
        res!!
    }
