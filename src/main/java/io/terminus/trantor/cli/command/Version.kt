/*
 * Command printing the TRANTOR_VERSION constant through Clikt's echo.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import io.terminus.trantor.cli.common.TRANTOR_VERSION

/**
 * Version
 */
class Version : CliktCommand("查看 Trantor CLI 版本") {

    override fun run() {
        echo("Trantor CLI version: $TRANTOR_VERSION")
    }
}
