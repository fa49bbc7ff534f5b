package io.terminus.trantor.cli

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContains

/**
 * watch and deploy, against the meta store stand-in in stubs/.
 */
class WatchDeployTest {
    private val processes = mutableListOf<Process>()

    @AfterTest
    fun tearDown() = processes.forEach { it.destroy() }

    @Test
    fun `watch reloads a changed module on the local meta store and follows the config`() {
        val dir = freshDir("watch")
        // The local meta store port here matches the default META_STORE_PORT that env prints, so
        // this port is fixed rather than free.
        processes += startMetaStore(8082, dir.resolve("metastore.log"))
        val first = dir.resolve("first").apply { mkdirs() }
        val second = dir.resolve("second").apply { mkdirs() }
        first.resolve("a-view.xml").writeText("<View/>")
        writeConfig("{}")
        val empty = startTrantor("watch").also { processes += it }
        Lines(empty).await("watch path is empty")

        writeConfig("""{"watchingPaths": {"first": "${first.path}"}}""")
        val watch = startTrantor("watch").also { processes += it }
        val lines = Lines(watch)
        lines.await("watching module[first]")
        // The monitor takes its first snapshot after it prints the path.
        Thread.sleep(1100)
        first.resolve("a-view.xml").writeText("<View title=\"changed\"/>")
        lines.await("Reloaded module first: 1 files")

        // Rewriting the config while watch runs must make it switch to the new module without a
        // restart.
        writeConfig("""{"watchingPaths": {"second": "${second.path}"}}""")
        lines.await("watching module[second]")
    }

    @Test
    fun `deploy posts the metadata file to a meta store given by address or config key`() {
        val dir = freshDir("deploy")
        val port = freePort()
        val log = dir.resolve("metastore.log")
        processes += startMetaStore(port, log)
        val metadata = dir.resolve("trantor-module-metadata.json")
        metadata.writeText("""{"module": "order", "views": []}""")
        writeConfig("""{"remoteMetaStore": {"dev": "http://127.0.0.1:$port"}}""")

        assertContains(trantor("deploy", "-p", dir.path, "-r", "127.0.0.1:$port"), "上传元信息成功")
        assertContains(log.readText(), "Metadata saved: ${metadata.length()} bytes")
        // Without -p, deploy looks in the folder it runs in, and -r dev is resolved through
        // remoteMetaStore.
        assertContains(trantor("deploy", "-r", "dev", dir = dir), "上传元信息成功")

        assertContains(trantor("deploy", "missing.json", "-p", dir.path, "-r", "dev"), "下均未找到指定 JAR missing.json")
        dir.resolve("bad.json").writeText("not json")
        assertContains(trantor("deploy", "bad.json", "-p", dir.path, "-r", "dev"), "上传失败 {\"message\": \"Invalid JSON")
    }
}
