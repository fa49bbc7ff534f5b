package io.terminus.trantor.cli.common

import com.github.ajalt.clikt.output.TermUi
import java.io.File
import kotlin.concurrent.thread

/**
 * Runs the command to its end in dir (null: the current folder). Each line of its output goes to
 * onLine; the result holds the whole output, or on failure the error output. A command that cannot
 * start gives a failed result instead of throwing.
 */
fun exec(command: Array<String>, dir: File?, onLine: (String) -> Unit = { TermUi.echo(it) }): ExecResult {
    return try {
        val process = ProcessBuilder(*command).directory(dir).start()
        process.outputStream.close()
        var error = ""
        val errorReader = thread { error = process.errorStream.reader().readText() }
        val output = StringBuilder()
        process.inputStream.reader().forEachLine {
            onLine(it)
            output.append(it).append('\n')
        }
        errorReader.join()
        if (process.waitFor() == 0) {
            ExecResult(output.toString().trim())
        } else {
            ExecResult(error.trim().ifEmpty { output.toString().trim() }, false)
        }
    } catch (e: Exception) {
        ExecResult(e.message ?: e.toString(), false)
    }
}

/**
 * Like exec, but the command uses this terminal's input and output, so its progress shows.
 */
fun execInherit(command: Array<String>, dir: File?): ExecResult {
    return try {
        val exitCode = ProcessBuilder(*command).directory(dir).inheritIO().start().waitFor()
        if (exitCode == 0) {
            ExecResult("")
        } else {
            ExecResult("${command.joinToString(" ")} exited with code $exitCode", false)
        }
    } catch (e: Exception) {
        ExecResult(e.message ?: e.toString(), false)
    }
}

/**
 * The docker-machine VM's address where docker-machine answers, otherwise this machine.
 */
fun getDockerMachineIp(): String {
    val result = exec(arrayOf("docker-machine", "ip"), null) {}
    return if (result.successful && result.message.isNotBlank()) result.message else "127.0.0.1"
}
