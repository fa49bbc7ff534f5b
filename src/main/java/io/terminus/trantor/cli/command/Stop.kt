/*
 * Command that runs stopRuntime, removing every trantor- container.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand

/**
 * Stop subcommand
 */
class Stop: CliktCommand("停止 Trantor 底座环境") {
    override fun run() {
        stopRuntime()
    }
}
