/*
 * Restarts the runtime: stopRuntime runs first, then startRuntime with the version and develop
 * mode stored in trantorCliConfig, erroring if no version is recorded.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import io.terminus.trantor.cli.common.trantorCliConfig

class ReStart : CliktCommand(help = "重启 Trantor 底座环境") {
    override fun run() {
        stopRuntime()
        val version: String = trantorCliConfig.runtimeRunningVersion ?: error("Please run 'trantor run [version]' first.")
        startRuntime(version, trantorCliConfig.runtimeRunningDevelopMode)
    }
}
