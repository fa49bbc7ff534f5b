/*
 * Entry point for the CLI. It attaches thirteen subcommands to the root Trantor command and hands
 * the raw arguments to Clikt. Clikt parses the arguments, runs the root command's run, and then
 * runs the chosen subcommand.
 */
package io.terminus.trantor.cli

import com.github.ajalt.clikt.core.subcommands
import io.terminus.trantor.cli.command.Clean
import io.terminus.trantor.cli.command.Config
import io.terminus.trantor.cli.command.Deploy
import io.terminus.trantor.cli.command.Env
import io.terminus.trantor.cli.command.Logs
import io.terminus.trantor.cli.command.Migration
import io.terminus.trantor.cli.command.OldKeyMigration
import io.terminus.trantor.cli.command.Proxy
import io.terminus.trantor.cli.command.ReStart
import io.terminus.trantor.cli.command.Run
import io.terminus.trantor.cli.command.Stop
import io.terminus.trantor.cli.command.Version
import io.terminus.trantor.cli.command.Watch

fun main(args: Array<String>) = Trantor().subcommands(
    Run(),
    ReStart(),
    Stop(),
    Proxy(),
    Watch(),
    Logs(),
    Env(),
    Config(),
    Migration(),
    OldKeyMigration(),
    Version(),
    Deploy(),
    Clean()
).main(args)
