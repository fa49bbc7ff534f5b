/*
 * Uses new free ports for each test, written into the config's env. A minimal docker-compose.yml
 * under lib/runtime/1.0 makes version 1.0 exist while 9.9 does not. Containers named trantor- are
 * removed before and after each test, so containerIds counts only what the current test started.
 */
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
 * run, stop, re-start, logs and clean, against the docker and docker-compose stand-ins in stubs/.
 */
class RuntimeJobsTest {
    private val dsPort = freePort()
    private val msPort = freePort()
    private val runtimeDir = File(trantorHome, "lib/runtime/1.0")

    @BeforeTest
    fun setUp() {
        removeContainers()
        writeConfig("""{"env": {"DS_PORT": "$dsPort", "META_STORE_PORT": "$msPort"}}""")
        runtimeDir.mkdirs()
        runtimeDir.resolve("docker-compose.yml").writeText("services: {}\n")
    }

    @AfterTest
    fun tearDown() = removeContainers()

    @Test
    fun `run pulls, writes env, starts both services and waits for the meta store`() {
        val output = trantor("run", "1.0")
        assertContains(output, "启动 Trantor 基础环境成功")
        // The .env file holds the config's env keys in the order they were written, joined by
        // newlines with no trailing newline.
        assertEquals("DS_PORT=$dsPort\nMETA_STORE_PORT=$msPort", runtimeDir.resolve(".env").readText())
        assertEquals(2, containerIds().size)
        assertContains(configFile.readText(), "\"runtimeRunningVersion\": \"1.0\"")
    }

    @Test
    fun `run --dev leaves the meta store out and checks the datastore`() {
        assertContains(trantor("run", "1.0", "--dev"), "启动 Trantor 基础环境成功")
        // --dev leaves the meta store out, so one container runs, and logs ds shows the
        // datastore's prefixed lines.
        assertEquals(1, containerIds().size)
        assertContains(trantor("logs", "ds"), "trantor-datastore  | ")
    }

    @Test
    fun `run of a version with no runtime folder fails at the pull`() {
        // No container is started after the pull fails.
        assertContains(trantor("run", "9.9"), "拉取 Trantor 基础环境镜像失败")
        assertTrue(containerIds().isEmpty())
    }

    @Test
    fun `stop removes every trantor container, or says none runs`() {
        trantor("run", "1.0")
        assertContains(trantor("stop"), "停止 Trantor 基础环境成功")
        assertTrue(containerIds().isEmpty())
        // A second stop finds no containers and prints a different message instead of failing.
        assertContains(trantor("stop"), "Trantor 基础环境没有启动, 无需停止")
    }

    @Test
    fun `re-start needs a run first, then restarts the saved version and mode`() {
        // No version has been saved before any run, so re-start refuses.
        assertContains(trantor("re-start"), "Please run 'trantor run [version]' first.")
        trantor("run", "1.0", "--dev")
        val firstIds = containerIds()
        val output = trantor("re-start")
        assertContains(output, "停止 Trantor 基础环境成功")
        assertContains(output, "启动 Trantor 基础环境成功")
        assertEquals(1, containerIds().size)
        // re-start keeps the saved --dev mode, so there is again one container, and its new id
        // shows the old container was replaced.
        assertFalse(containerIds().containsAll(firstIds))
    }

    @Test
    fun `logs shows the services' lines, the last N of one, and follows`() {
        trantor("run", "1.0")
        val all = trantor("logs")
        assertContains(all, "trantor-metastore  | ")
        assertContains(all, "GET /actuator/health")
        // -t 1 limits the output to one line, which carries the container-name prefix followed by
        // a timestamp.
        val last = trantor("logs", "-t", "1", "ms").trim().lines()
        assertEquals(1, last.size)
        assertTrue(Regex("^trantor-metastore  \\| \\d{4}-\\d\\d-\\d\\dT").containsMatchIn(last[0]))

        val follow = startTrantor("logs", "-f", "metastore")
        val lines = Lines(follow)
        lines.await("GET /actuator/health")
        // The extra health request makes the meta store log a second matching line, because the
        // first match was already consumed.
        URL("http://127.0.0.1:$msPort/actuator/health").readText()
        lines.await("GET /actuator/health")
        follow.destroy()
    }

    @Test
    fun `logs reaches the daemon that DOCKER_HOST names`() {
        // A fresh socket path sends this run to a separate daemon. stop runs in finally because
        // tearDown's removeContainers runs without this DOCKER_HOST.
        val otherDaemon = mapOf("DOCKER_HOST" to "unix://" + freshDir("other-daemon").path)
        trantor("run", "1.0", "--dev", env = otherDaemon)
        try {
            assertContains(trantor("logs", env = otherDaemon), "trantor-datastore  | ")
        } finally {
            trantor("stop", env = otherDaemon)
        }
    }

    @Test
    fun `clean stops the runtime, backs up once, and deletes data and config`() {
        val mysql = File(trantorHome, "workspace/data/mysql")
        File(trantorHome, "workspace/data").deleteRecursively()
        mysql.mkdirs()
        trantor("run", "1.0")
        // db with -b stops the runtime and leaves a mysql_backup folder.
        assertContains(trantor("clean", "db", "-b"), "清除成功")
        assertTrue(containerIds().isEmpty())
        assertTrue(File(trantorHome, "workspace/data/mysql_backup").isDirectory)
        mysql.mkdirs()
        // With mysql_backup already present, a second backup clean fails and leaves mysql in
        // place.
        assertContains(trantor("clean", "database", "--backup"), "清除失败")
        assertTrue(mysql.exists())
        // all removes the data folder and the config file.
        trantor("clean", "all")
        assertFalse(mysql.exists())
        assertFalse(configFile.exists())
    }
}
