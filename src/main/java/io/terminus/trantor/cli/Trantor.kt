/*
 * Root command; its run calls initTrantorCliConfig before any subcommand executes.
 */
package io.terminus.trantor.cli

import com.github.ajalt.clikt.core.CliktCommand
import io.terminus.trantor.cli.common.initTrantorCliConfig

class Trantor : CliktCommand() {
    override fun run() {
        initTrantorCliConfig()
    }
}
