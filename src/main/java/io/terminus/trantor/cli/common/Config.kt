/*
 * Reads the CLI's JSON config from the workspace conf directory into a TrantorCliConfig through
 * gson, keeping only env keys found in allowedConfigKeys and printing any others.
 * initTrantorCliConfig calls save on a default config when no file exists, then loads it into
 * trantorCliConfig, so it must run before that property is read.
 */
package io.terminus.trantor.cli.common

import com.github.ajalt.clikt.output.TermUi
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

const val CLI_CONFIG_FILE_NAME = "cli-config.json"
val CLI_CONFIG_PATH = "$TRANTOR_WORKSPACE_PATH/conf"
val CLI_CONFIG_FILE = File("$CLI_CONFIG_PATH/$CLI_CONFIG_FILE_NAME")

val allowedConfigKeys = setOf(
    "USER_MOCK",
    "ACL_MOCK",
    "DS_PORT",
    "META_STORE_PORT",
    "NACOS_PORT",
    "DS_DUBBO_PORT",
    "GATEWAY_PORT",
    "MYSQL_PORT",
    "CONSOLE_PORT",
    "WORKSPACE_PORT",
    "FRONT_HOST",
    "DDL_FORMAT",
    "CONSOLE_DEBUG",
    "WORKSPACE_DEBUG",
    "DS_PROJECT_ID",

    "OSS_HOST",
    "OSS_REGION",
    "OSS_AK",
    "OSS_AS",
    "OSS_TIMEOUT",
    "OSS_ARN",
    "OSS_ROLE",
    "SERVER_BUCKET",

    "REPO_PROXY_ENABLED",
    "REPO_PROXY_URL"
)

/**
 * Any exception, whether from a missing or a malformed file, yields a default TrantorCliConfig
 * instead of an error. A file that parses to JSON null falls back the same way through the elvis.
 */
fun loadTrantorCliConfig(): TrantorCliConfig {
    return try {
        val config = InputStreamReader(
            FileInputStream(CLI_CONFIG_FILE),
            Charsets.UTF_8
        ).use { gson.fromJson(it, TrantorCliConfig::class.java) } ?: TrantorCliConfig()
        // Matching is case-sensitive, so "ds_port" is reported and dropped.
        val notAllowedKeys = config.env.keys.filter { !allowedConfigKeys.contains(it) }
        if (notAllowedKeys.isNotEmpty()) {
            TermUi.echo("env配置中包含不支持的key[${notAllowedKeys.joinToString(", ")}]")
            TermUi.echo("支持的key有：${allowedConfigKeys.joinToString(", ")}")
        }
        // Drop unsupported keys from the loaded env
        config.env = config.env.filterKeys { allowedConfigKeys.contains(it) }
        config
    } catch (e: Throwable) {
        TrantorCliConfig()
    }
}

lateinit var trantorCliConfig: TrantorCliConfig

/**
 * Saves the defaults where no config file exists yet, so that `trantor config` has one to open.
 */
fun initTrantorCliConfig() {
    if (!CLI_CONFIG_FILE.exists()) {
        TrantorCliConfig().save()
    }
    trantorCliConfig = loadTrantorCliConfig()
}
