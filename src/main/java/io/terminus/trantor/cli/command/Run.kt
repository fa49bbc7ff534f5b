/*
 * Takes a required version argument and an optional --dev/-d flag, then passes both to
 * startRuntime to launch the runtime.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option

class Run : CliktCommand(help = "启动 Trantor 底座环境") {
    private val version: String by argument("version")
    private val develop: Boolean by option("--dev", "-d").flag()

    override fun run() {
        startRuntime(version, develop)
    }
}
