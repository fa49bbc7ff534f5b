/*
 * Streams the runtime's docker-compose logs to the terminal. The command runs from the directory
 * of the recorded running version, or the default version when none is recorded. Options map to -f
 * and --tail.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.optional
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.int
import io.terminus.trantor.cli.common.trantorCliConfig
import java.io.File
import kotlin.concurrent.thread

class Logs : CliktCommand(help = "查看 Trantor 底座日志") {
    private val follow by option("--follow", "-f").flag()
    private val tail by option("--tail", "-t").int()
    private val component by argument("component").choice(*componentMapper.keys.toTypedArray()).optional()

    override fun run() {
        val version = trantorCliConfig.runtimeRunningVersion ?: DEFAULT_RUNTIME_VERSION
        val runtimeDir = File(RUNTIME_PATH + "/" + version)
        // This -t is docker-compose's timestamp flag, unrelated to the command's own -t; for
        // example, "-f -t 100 x" yields logs -t -f --tail 100 plus x's mapped name.
        val command = arrayListOf("docker-compose", "logs", "-t")
        if (follow)
            command.add("-f")
        if (tail != null) {
            command.add("--tail")
            command.add(tail.toString())
        }
        component?.let {
            command.add(
                componentMapper[it] ?: throw IllegalStateException("")
            )
        }

        // stdin is closed at once, and stderr is drained on its own thread while stdout is read
        // here, so neither pipe fills and stalls the process.
        val process = Runtime.getRuntime().exec(command.toTypedArray(), null, runtimeDir)
        process.outputStream.close()
        thread { process.errorStream.reader(Charsets.UTF_8).forEachLine { echo(it, err = true) } }
        process.inputStream.reader(Charsets.UTF_8).forEachLine {
            echo(it)
        }
        process.waitFor()

    }
}
