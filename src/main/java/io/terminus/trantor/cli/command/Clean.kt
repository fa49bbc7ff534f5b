/*
 * Implements the clean subcommand. It first calls tryStopRuntime, then looks the optional target
 * up in targetMapper and clears the database, the configuration, or both, passing the backup flag
 * along.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.optional
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.choice

class Clean : CliktCommand(
    help = "清除 Trantor 底座内容 args database 清除数据库 config 清除配置文件 all 清除上述两个"
) {

    private val target by argument("target").choice(*targetMapper.keys.toTypedArray()).optional()
    private val backup by option("--backup", "-b").flag()

    override fun run() {
        tryStopRuntime()

        // A mapped value other than config, database or all matches no branch, so only the runtime
        // stop takes effect.
        when (targetMapper[target]) {
            "config" -> cleanConfig(backup)
            "database" -> cleanDB(backup)
            "all" -> {
                cleanDB(backup)
                cleanConfig(backup)
            }
        }
    }

}
