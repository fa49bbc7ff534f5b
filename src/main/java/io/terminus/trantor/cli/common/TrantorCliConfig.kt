/*
 * Holds the CLI's saved settings as mutable properties; save serializes the whole object to JSON
 * and writes it as UTF-8 to CLI_CONFIG_FILE.
 */
package io.terminus.trantor.cli.common

import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.charset.Charset

import org.apache.commons.io.IOUtils

class TrantorCliConfig {
    var runtimeRunningVersion: String? = null
    var runtimeRunningDevelopMode = false
    var env = mapOf<String, String>()
    var watchingPaths = mapOf<String, String>()
    var remoteMetaStore = mapOf<String, String>()
    var tlpCurrentVersion: String? = null

    @Throws(FileNotFoundException::class)
    fun save() {
        if (!CLI_CONFIG_FILE.exists()) {
            // Parent directories must exist for the stream to open the file on a first save.
            CLI_CONFIG_FILE.parentFile.mkdirs()
            CLI_CONFIG_FILE.createNewFile()
        }
        // Non-append mode truncates, so each save replaces the file with the full current state.
        FileOutputStream(CLI_CONFIG_FILE).use { output ->
            IOUtils.write(gson.toJson(this), output, Charset.forName("utf-8"))
        }
    }
}
