package com.syvator.systemcall

import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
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

private suspend fun local(
    dir: File,
    cmds: List<String>,
    options: SystemCallOptions
): SystemCallResult {
    val proc =
        ProcessBuilder(cmds).directory(dir).start()
    // Both pipes are read while the command runs, so a command that fills one is not blocked.
    val outText = CoroutineScope(Dispatchers.IO).async { proc.inputStream.bufferedReader().readText() }
    val errText = CoroutineScope(Dispatchers.IO).async { proc.errorStream.bufferedReader().readText() }
    if (!proc.waitFor(options.timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
        proc.destroy()
        return SystemCallResult.Failure.Timeout
    }
    val returnCode = proc.exitValue()
    val out = outText.await()
    val err = errText.await()
    return if (returnCode == 0) {
        SystemCallResult.Success(out, err)
    } else SystemCallResult.Failure.ExitCode(returnCode, out, err)
}

private suspend fun newExecImpl(cmds: List<String>, dir: String, options: SystemCallOptions) =
    withContext(Dispatchers.IO) {
        var res: SystemCallResult? = null

        var proc: Process? = null
        var stdout: Deferred<String>? = null
        var stderr: Deferred<String>? = null
        runCatching {
            val pb = ProcessBuilder(cmds)
            val workDir = File(dir)
            workDir.mkdirs()
            val p = pb.directory(workDir).start()
            // Both pipes are read while the command runs, so a command that fills one is not
            // blocked.
            stdout = CoroutineScope(Dispatchers.IO).async { p.inputStream.bufferedReader().readText() }
            stderr = CoroutineScope(Dispatchers.IO).async { p.errorStream.bufferedReader().readText() }
            p.waitFor(options.timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
            // This is set before either ExecException is thrown, so the ExitCode branch can rely
            // on proc!!.
            proc = p
            // exitValue throws while the process is running, so the timeout is detected here
            // first.
            if (p.isAlive) {
                p.destroy()
                throw ExecException.Timeout
            }

            if (p.exitValue() != 0) throw ExecException.ExitCode
        }.onSuccess {
            res = SystemCallResult.Success(
                stdout!!.await(),
                stderr!!.await()
            )
        }.onFailure { e ->
            res = when (e) {
                is ExecException -> when (e) {
                    ExecException.ExitCode -> SystemCallResult.Failure.ExitCode(
                        proc!!.exitValue(),
                        stdout!!.await(),
                        stderr!!.await()
                    )
                    ExecException.Timeout -> SystemCallResult.Failure.Timeout
                }
                else -> SystemCallResult.Failure.Exception(e)
            }
        }
        // Exactly one of onSuccess or onFailure has assigned res.
        res!!
    }
