/*
 * Runs the resource migration registered for a chosen Trantor version, which is "05" by default
 * and is the only one accepted.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.default
import com.github.ajalt.clikt.parameters.types.choice
import io.terminus.trantor.cli.command.migration.ResourceMigration05

val migrationVersionMapper = mapOf("05" to ResourceMigration05())

class Migration : CliktCommand(help = "资源文件版本迁移") {

    // The choice list is separate from migrationVersionMapper's keys, so a version listed only
    // here would parse yet run nothing.
    private val version by argument("version", help = "需要迁移的 Trantor 版本").choice("05").default("05")

    override fun run() {
        val migration = migrationVersionMapper[version]
        migration?.migrate()
    }

}
