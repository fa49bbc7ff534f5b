/*
 * Opens the CLI configuration file in the user's editor with a .json extension, then prints the
 * file's absolute path.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.output.TermUi
import io.terminus.trantor.cli.common.CLI_CONFIG_FILE

class Config : CliktCommand(
    help = "修改配置信息"
) {

    override fun run() {
        val path = CLI_CONFIG_FILE.absolutePath
        TermUi.editFile(path, extension = ".json")
        echo("配置文件位置：${CLI_CONFIG_FILE.absolutePath}")
    }

}
