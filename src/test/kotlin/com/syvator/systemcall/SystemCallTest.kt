/*
 * Runs real programs (sh, echo, seq, sleep) through each entry point and compares whole results:
 * shellSplit, systemCall with a string or a list, oldExecImpl, the SystemCall builder and the
 * SystemCallResult helpers. Each suspending test wraps its body in runBlocking. The expected
 * values show that systemCall and oldExecImpl keep trailing newlines, while the builder's results
 * have none.
 */
package com.syvator.systemcall

import com.syvator.systemcall.throwing as throwingExtension
import java.io.File
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SystemCallTest {
    /**
     * JUnit injects a temporary directory before each test and deletes it afterwards.
     */
    @TempDir
    lateinit var tmp: File

    // More output than a pipe holds.
    private val manyLines = (1..100000).joinToString("\n", postfix = "\n")

    @Test
    fun `job 1 splits a command line`() {
        // Runs of spaces separate words; the quoted "b c", the escaped space and d join into one
        // word; single quotes keep the backslash; the empty "" yields no word.
        assertEquals(
            listOf("a", "b c d", "e\\f", "g"),
            shellSplit("""a   "b c"\ d 'e\f' "" g""")
        )
    }

    @Test
    fun `job 2 runs a command line in a new directory`() = runBlocking {
        // This directory does not exist yet, so the expected pwd output means the call creates it.
        val dir = File(tmp, "new/dir")
        val res = systemCall("sh -c 'pwd; echo err >&2'", dir = dir.path)
        // The canonical path is expected because pwd prints the resolved directory, not a path
        // through symlinks.
        assertEquals(SystemCallResult.Success("${dir.canonicalPath}\n", "err\n"), res)
        // The output is far more than a pipe buffer holds, so this finishes within 5 seconds only
        // if stdout is read while the process runs.
        assertEquals(SystemCallResult.Success(manyLines, ""), systemCall("seq 1 100000", SystemCallOptions(5.seconds)))
    }

    @Test
    fun `job 3 runs an argument list without splitting`() = runBlocking {
        // A list is passed as-is: the double space and the single quotes reach echo unchanged.
        assertEquals(SystemCallResult.Success("a  'b'\n", ""), systemCall(listOf("echo", "a  'b'")))
    }

    @Test
    fun `job 4 runs through the older path`() = runBlocking {
        // oldExecImpl takes the argument list, a working directory and the options.
        val res = oldExecImpl(listOf("echo", "hi"), tmp, SystemCallOptions())
        assertEquals(SystemCallResult.Success("hi\n", ""), res)
        assertEquals(SystemCallResult.Success(manyLines, ""), oldExecImpl(listOf("seq", "1", "100000"), tmp, SystemCallOptions(5.seconds)))
    }

    @Test
    fun `job 5 runs through the builder and logs every line`() = runBlocking {
        val lines = mutableListOf<String>()
        val res = SystemCall {
            cmd = "sh -c 'seq 1 500000; echo warn >&2'"
            timeout = 10.seconds
            workDir = tmp.path
            // a log that is slow near the end still gets every line
            log = { synchronized(lines) { lines += it }; if (it == "499999") Thread.sleep(300) }
        }.execute()
        val numbers = (1..500000).map { it.toString() }
        assertEquals(SystemCallResult.Success(numbers.joinToString("\n"), "warn"), res)
        // The two streams interleave in no fixed order, so sorting numerically puts "warn"
        // (toIntOrNull gives null, then MAX_VALUE) last.
        assertEquals(numbers + "warn", lines.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE })
    }

    @Test
    fun `job 6 uses a result`() = runBlocking {
        val success: SystemCallResult = SystemCallResult.Success("out")
        val failure: SystemCallResult = SystemCallResult.Failure.ExitCode(2, "o", "e")
        val seen = mutableListOf<String>()
        success.onSuccess { seen += "success ${it.stdout}" }.onFailure { seen += "failure" }
        failure.onSuccess { seen += "success" }.onFailure { seen += "failure ${it.error.message}" }
        // A failure's error message is its toString().
        assertEquals(listOf("success out", "failure $failure"), seen)

        assertTrue(success.success())
        assertFalse(SystemCallResult.Failure.Timeout.success())
        assertEquals("out", success.throwing())
        // The top-level extension is imported as throwingExtension so it can be told apart from
        // the member throwing().
        assertEquals("out", success.throwingExtension())
        assertEquals(failure.toString(), assertThrows<Exception> { failure.throwing() }.message)
        assertEquals(failure.toString(), assertThrows<Exception> { failure.throwingExtension() }.message)
        assertEquals(SystemCallResult.Failure.Timeout.toString(), SystemCallResult.Failure.Timeout.toThrowable().message)
    }

    @Test
    fun `a non-zero exit gives ExitCode with its code and both streams`() = runBlocking {
        val cmd = "sh -c 'echo o; echo e >&2; exit 3'"
        assertEquals(SystemCallResult.Failure.ExitCode(3, "o\n", "e\n"), systemCall(cmd))
        assertEquals(SystemCallResult.Failure.ExitCode(3, "o", "e"), SystemCall { this.cmd = cmd }.execute())
    }

    @Test
    fun `a command gets its whole timeout, and one still running after it gives Timeout and is stopped`() = runBlocking {
        val quick = "sleep 0.3"
        assertEquals(SystemCallResult.Success("", ""), systemCall(quick, SystemCallOptions(900.milliseconds)))
        assertEquals(SystemCallResult.Success("", ""), SystemCall { cmd = quick; timeout = 900.milliseconds }.execute())
        val slow = "sh -c 'sleep 1; touch late'"
        // After the 300 ms timeout, the command is still sleeping.
        assertEquals(SystemCallResult.Failure.Timeout, systemCall(slow, SystemCallOptions(300.milliseconds), tmp.path))
        assertEquals(SystemCallResult.Failure.Timeout, SystemCall { cmd = slow; timeout = 300.milliseconds; workDir = tmp.path }.execute())
        // Waiting past the 1-second sleep shows that the process was stopped and not just
        // abandoned, because "late" was never created.
        delay(1500)
        assertFalse(File(tmp, "late").exists())
    }

    @Test
    fun `a program that does not exist gives Exception`() = runBlocking {
        assertTrue(systemCall("no-such-program-here") is SystemCallResult.Failure.Exception)
        assertTrue(SystemCall { cmd = "no-such-program-here" }.execute() is SystemCallResult.Failure.Exception)
    }

    @Test
    fun `oldExecImpl throws on a failure`() {
        val e = assertThrows<Exception> {
            runBlocking { oldExecImpl(listOf("sh", "-c", "exit 2"), tmp, SystemCallOptions()) }
        }
        // oldExecImpl throws instead of returning a Failure, with the result's text as the
        // message.
        assertEquals(SystemCallResult.Failure.ExitCode(2, "", "").toString(), e.message)
    }

    @Test
    fun `a builder without cmd throws`() {
        // The NullPointerException comes from building, before execute is ever called.
        assertThrows<NullPointerException> { SystemCall { workDir = "/tmp" } }
    }
}
