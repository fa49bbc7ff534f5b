/*
 * Declares one migrate operation that implementations perform as a resource migration.
 */
package io.terminus.trantor.cli.command

interface ResourceMigration {

    fun migrate()

}
