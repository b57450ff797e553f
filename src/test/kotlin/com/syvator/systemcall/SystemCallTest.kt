package com.syvator.systemcall

import com.syvator.systemcall.throwing as throwingExtension
import java.io.File
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SystemCallTest {
    @TempDir
    lateinit var tmp: File

    @Test
    fun `job 1 splits a command line`() {
        assertEquals(
            listOf("a", "b c d", "e\\f", "g"),
            shellSplit("""a   "b c"\ d 'e\f' "" g""")
        )
    }

    @Test
    fun `job 2 runs a command line in a new directory`() = runBlocking {
        val dir = File(tmp, "new/dir")
        val res = systemCall("sh -c 'pwd; echo err >&2'", dir = dir.path)
        assertEquals(SystemCallResult.Success("${dir.canonicalPath}\n", "err\n"), res)
    }

    @Test
    fun `job 3 runs an argument list without splitting`() = runBlocking {
        assertEquals(SystemCallResult.Success("a  'b'\n", ""), systemCall(listOf("echo", "a  'b'")))
    }

    @Test
    fun `job 4 runs through the older path`() = runBlocking {
        val res = oldExecImpl(listOf("echo", "hi"), tmp, SystemCallOptions())
        assertEquals(SystemCallResult.Success("hi\n", ""), res)
    }

    @Test
    fun `job 5 runs through the builder and logs every line`() = runBlocking {
        val lines = mutableListOf<String>()
        val res = SystemCall {
            cmd = "sh -c 'seq 1 200; echo warn >&2'"
            workDir = tmp.path
            log = { synchronized(lines) { lines += it } }
        }.execute()
        val numbers = (1..200).map { it.toString() }
        assertEquals(SystemCallResult.Success(numbers.joinToString("\n"), "warn"), res)
        assertEquals(numbers + "warn", lines.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE })
    }

    @Test
    fun `job 6 uses a result`() = runBlocking {
        val success: SystemCallResult = SystemCallResult.Success("out")
        val failure: SystemCallResult = SystemCallResult.Failure.ExitCode(2, "o", "e")
        val seen = mutableListOf<String>()
        success.onSuccess { seen += "success ${it.stdout}" }.onFailure { seen += "failure" }
        failure.onSuccess { seen += "success" }.onFailure { seen += "failure ${it.error.message}" }
        assertEquals(listOf("success out", "failure $failure"), seen)

        assertTrue(success.success())
        assertFalse(SystemCallResult.Failure.Timeout.success())
        assertEquals("out", success.throwing())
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
    fun `a command still running after the timeout gives Timeout`() = runBlocking {
        assertEquals(SystemCallResult.Failure.Timeout, systemCall("sleep 3", SystemCallOptions(1.seconds)))
        assertEquals(SystemCallResult.Failure.Timeout, SystemCall { cmd = "sleep 3"; timeout = 1.seconds }.execute())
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
        assertEquals(SystemCallResult.Failure.ExitCode(2, "", "").toString(), e.message)
    }

    @Test
    fun `a builder without cmd throws`() {
        assertThrows<NullPointerException> { SystemCall { workDir = "/tmp" } }
    }
}
