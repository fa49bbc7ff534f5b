/*
 * Holds one monitor that watches every module path listed in the CLI config. A second monitor on
 * the config directory gets this loader through ConfigFileListener, so it can rebuild the
 * watchers. Each refreshWatcher call stops the current monitor and starts a fresh one.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.output.TermUi
import io.terminus.trantor.cli.common.CLI_CONFIG_FILE
import io.terminus.trantor.cli.common.CLI_CONFIG_PATH
import io.terminus.trantor.cli.common.loadTrantorCliConfig
import org.apache.commons.io.monitor.FileAlterationMonitor
import org.apache.commons.io.monitor.FileAlterationObserver

class LocalResourceLoader {

    /**
     * Created with a zero interval and never started, so the first stop on it throws, which the
     * catch below ignores.
     */
    private var monitor = FileAlterationMonitor(0)

    fun refreshWatcher() {
        if (CLI_CONFIG_FILE.exists()) {
            val watchingPaths = loadTrantorCliConfig().watchingPaths
            // An empty map only warns; the old monitor is still stopped and an empty one started.
            if (watchingPaths.isEmpty()) {
                TermUi.echo("watch path is empty.First run 'trantor config' to configure the listening path.")
            }
            try {
                monitor.stop()
            } catch (e: Throwable) {
                // ignore
            }
            monitor = FileAlterationMonitor(50)
            for ((key, value) in watchingPaths) {
                val listener = LocalResourceListener(key, value)
                val fileObserver = FileAlterationObserver(value)
                fileObserver.addListener(listener)
                monitor.addObserver(fileObserver)
                TermUi.echo("watching module[$key] path: $value")
            }
            monitor.start()
        }
    }

    fun listenerConfigFile() {
        val listener = ConfigFileListener(this)
        val monitor = FileAlterationMonitor(500)
        val fileObserver = FileAlterationObserver(CLI_CONFIG_PATH)
        fileObserver.addListener(listener)
        monitor.addObserver(fileObserver)
        monitor.start()
    }

}
