/*
 * Command starting LocalResourceLoader's config listener and watcher.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import java.util.concurrent.CountDownLatch

class Watch : CliktCommand("监听本地资源") {

    override fun run() {
        LocalResourceLoader().run {
            listenerConfigFile()
            refreshWatcher()
        }
        // The latch is never counted down, so this blocks forever.
        CountDownLatch(1).await()
    }
}
