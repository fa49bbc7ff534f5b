/*
 * Runs the CLI in a child JVM through trantor() and checks its printed text: the version line, how
 * env merges the config's env keys with defaults, and config, which opens the file in EDITOR so
 * that the next env run sees the edit.
 */
package io.terminus.trantor.cli

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BasicJobsTest {

    @Test
    fun `version prints the build's version`() {
        assertTrue(Regex("Trantor CLI version: \\d+\\.\\d+").containsMatchIn(trantor("version")))
    }

    @Test
    fun `env uses the config's env and drops keys that are not allowed`() {
        // BAD_KEY is reported but never printed as a setting, and keys the config leaves unset,
        // such as META_STORE_PORT, still show their defaults.
        writeConfig("""{"env": {"DS_PORT": "9001", "BAD_KEY": "x"}}""")
        val output = trantor("env")
        assertContains(output, "不支持的key[BAD_KEY]")
        assertContains(output, "DS_PORT=9001")
        assertContains(output, "META_STORE_PORT=8082")
        assertContains(output, "DS_HOST=127.0.0.1")
        assertFalse(output.contains("BAD_KEY=x"))
    }

    @Test
    fun `config creates the file, opens it in EDITOR and the next command reads the change`() {
        configFile.delete()
        val editor = freshDir("editor").resolve("edit.sh")
        // The script rewrites an empty env object in place, so env prints USER_MOCK=false only if
        // config created the file in that layout and ran EDITOR on it.
        editor.writeText("#!/bin/sh\nsed -i 's/\"env\": {}/\"env\": {\"USER_MOCK\": \"false\"}/' \"$1\"\n")
        editor.setExecutable(true)
        assertContains(trantor("config", env = mapOf("EDITOR" to editor.path)), "配置文件位置：${configFile.absolutePath}")
        assertContains(trantor("env"), "USER_MOCK=false")
    }
}
