/*
 * File-monitor listener that calls refreshWatcher on the resource loader when a watched file
 * changes or is deleted; file creation is ignored.
 */
package io.terminus.trantor.cli.command

import java.io.File
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor

class ConfigFileListener(private val resourceLoader: LocalResourceLoader) : FileAlterationListenerAdaptor() {

    override fun onFileChange(file: File) = resourceLoader.refreshWatcher()

    override fun onFileDelete(file: File) = resourceLoader.refreshWatcher()

}
