@file:JvmName("MigrationKt")

package io.terminus.trantor.cli.command

import io.terminus.trantor.cli.command.migration.ResourceMigration05

/**
 * Keys must match the choice list of Migration's version argument.
 */
val migrationVersionMapper = mapOf("05" to ResourceMigration05())
