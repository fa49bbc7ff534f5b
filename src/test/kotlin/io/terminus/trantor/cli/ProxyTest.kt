package io.terminus.trantor.cli

import java.io.File
import java.net.URL
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * proxy, against the download host stand-in in stubs/, which the CLI reaches as its HTTPS proxy.
 */
class ProxyTest {
    private val port = freePort()
    /**
     * The same path is passed to the host and used as the child JVMs' trust store.
     */
    private val trustStore = File(workDir, "tlp-downloads.p12")
    private val host = ProcessBuilder("tlp-downloads", port.toString(), trustStore.path).redirectErrorStream(true)
        .redirectOutput(File(workDir, "tlp-downloads.log")).start()
    private val proxyRuntime = File(trantorHome, "lib/runtime/proxy")

    // The host serves HTTPS only, so a download over plain HTTP fails.
    private val throughHost = listOf(
        "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=$port",
        "-Djavax.net.ssl.trustStore=$trustStore", "-Djavax.net.ssl.trustStorePassword=changeit"
    )

    private fun proxy(vararg args: String) = trantor("proxy", *args, jvmOptions = throughHost)

    @BeforeTest
    fun setUp() {
        // The host is started by a field initializer, so this wait keeps the first proxy call from
        // reaching a port that is not listening yet.
        awaitPort(port)
        proxyRuntime.deleteRecursively()
        writeConfig("{}")
    }

    @AfterTest
    fun tearDown() {
        host.destroy()
    }

    @Test
    fun `list shows the host's versions newest first, and use downloads and selects one`() {
        assertContains(proxy(), "Usage: trantor proxy")
        // With this data, use without -v picks 1.1.0-RELEASE, not the snapshot listed first.
        assertEquals(listOf("1.2.0-SNAPSHOT", "1.1.0-RELEASE", "1.0.0-RELEASE"), proxy("list").trim().lines())
        assertContains(proxy("use"), "current version: 1.1.0-RELEASE")
        assertContains(proxy("use", "-v", "1.0.0-RELEASE"), "current version: 1.0.0-RELEASE")
        assertTrue(proxyRuntime.resolve("1.0.0-RELEASE/tlp.jar").length() > 0)
        // 1.1.0-RELEASE stays marked Downloaded after 1.0.0-RELEASE becomes Current, so switching
        // versions keeps the earlier download.
        assertEquals(
            listOf("1.2.0-SNAPSHOT", "1.1.0-RELEASE (Downloaded)", "1.0.0-RELEASE (Current)"),
            proxy("list").trim().lines()
        )
    }

    @Test
    fun `a version the host lacks is not downloaded and leaves nothing behind`() {
        assertContains(proxy("use", "-v", "9.9.9-RELEASE"), "没有 [ 9.9.9-RELEASE ] 版本，无法下载。")
        assertFalse(proxyRuntime.resolve("9.9.9-RELEASE").exists())
        assertFalse(configFile.readText().contains("9.9.9-RELEASE"))
    }

    @Test
    fun `delete needs a version, then picks a current one from what is left`() {
        proxy("use", "-v", "1.1.0-RELEASE")
        proxy("use", "-v", "1.0.0-RELEASE")
        assertContains(proxy("delete"), "请通过 -v 指定需要删除的版本")
        assertContains(proxy("delete", "-v", "1.0.0-RELEASE"), "已删除 [ 1.0.0-RELEASE ] 版本")
        assertFalse(proxyRuntime.resolve("1.0.0-RELEASE").exists())
        // Once the current version is deleted, the only download left, 1.1.0-RELEASE, is written
        // to the config as the current version.
        assertContains(configFile.readText(), "\"tlpCurrentVersion\": \"1.1.0-RELEASE\"")
    }

    @Test
    fun `run writes the default config, opens it and starts the proxy jar on the port`() {
        val proxyPort = freePort()
        // EDITOR is set to true, a command that exits at once, so opening the config does not
        // block the run.
        val run = startTrantor(
            "proxy", "run", "-v", "1.0.0-RELEASE", "-p", proxyPort.toString(),
            env = mapOf("EDITOR" to "true"),
            jvmOptions = throughHost
        )
        try {
            val lines = Lines(run)
            // await consumes lines in order, so the listening line must come after the version
            // line.
            lines.await("current version: 1.0.0-RELEASE")
            lines.await("listening on $proxyPort")
            val config = File(trantorHome, "workspace/proxy/1.0.0-RELEASE/config.yml").readText()
            assertContains(config, "metaStoreUrl:")
            // The proxy port serves exactly the config.yml on disk, which shows that the jar was
            // started with that file.
            assertEquals(config, URL("http://127.0.0.1:$proxyPort/").readText())
        } finally {
            // The CLI's shutdown hook ends the proxy jar it started.
            run.destroy()
            run.waitFor()
        }
    }
}
