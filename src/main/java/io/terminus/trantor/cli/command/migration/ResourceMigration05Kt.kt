@file:JvmName("ResourceMigration05Kt")

package io.terminus.trantor.cli.command.migration

/**
 * The whole line must match, so the tag has to begin at the first column.
 */
const val VIEW_PATTERN = "<View .*"

const val ACTION_FILE_PATTERN = ".*-actions\\.json"

/**
 * The name must follow a "/" and end the path.
 */
const val VIEW_MANIFEST_FILE_PATTERN = ".*/view-manifest.json"
