/*
 * Runs the local Trantor runtime through Docker and cleans its stored data. startRuntime records
 * the chosen version and develop flag in trantorCliConfig, pulls images, writes a .env file from
 * the config's env map, starts the compose stack in RUNTIME_PATH/<version>, then polls one
 * service's health endpoint until it answers or times out. stopRuntime and tryStopRuntime read
 * that recorded version, falling back to "latest", to pick the directory. They then force-remove
 * every container whose name matches "trantor-". cleanDB and cleanConfig either move a data or
 * config entry to a backup name or delete it.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.output.TermUi
import io.terminus.trantor.cli.common.BASE_RUNTIME_CHECK_HEALTH_START
import io.terminus.trantor.cli.common.BASE_RUNTIME_DOWN_EMPTY
import io.terminus.trantor.cli.common.BASE_RUNTIME_DOWN_FAIL
import io.terminus.trantor.cli.common.BASE_RUNTIME_DOWN_SUCCESS
import io.terminus.trantor.cli.common.BASE_RUNTIME_INIT_EMPTY
import io.terminus.trantor.cli.common.BASE_RUNTIME_INIT_FAIL
import io.terminus.trantor.cli.common.BASE_RUNTIME_PULLING
import io.terminus.trantor.cli.common.BASE_RUNTIME_PULL_FAIL
import io.terminus.trantor.cli.common.BASE_RUNTIME_UP_FAIL
import io.terminus.trantor.cli.common.BASE_RUNTIME_UP_SUCCESS
import io.terminus.trantor.cli.common.CLEAN_FAIL
import io.terminus.trantor.cli.common.CLEAN_SUCCESS
import io.terminus.trantor.cli.common.CLI_CONFIG_FILE_NAME
import io.terminus.trantor.cli.common.CLI_CONFIG_PATH
import io.terminus.trantor.cli.common.ExecResult
import io.terminus.trantor.cli.common.TRANTOR_HOME_PATH
import io.terminus.trantor.cli.common.TRANTOR_WORKSPACE_PATH
import io.terminus.trantor.cli.common.exec
import io.terminus.trantor.cli.common.execInherit
import io.terminus.trantor.cli.common.noArgGet
import io.terminus.trantor.cli.common.trantorCliConfig
import org.apache.commons.io.IOUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.rmi.UnexpectedException

/**
 * Backup names are resolved inside the same directory as the entry they back up, for example
 * data/mysql becomes data/mysql_backup.
 */
const val CLI_CONFIG_FILE_BACKUP_NAME = "cli-config.json.backup"
const val MYSQL_BACKUP_NAME = "mysql_backup"

const val DEFAULT_RUNTIME_VERSION = "latest"
val RUNTIME_PATH = TRANTOR_HOME_PATH + "/lib/runtime"

/**
 * The timeout is 600000 ms (10 minutes) and the progress-log interval is 30000 ms. With a 5 s
 * poll, that gives roughly 120 attempts before failing.
 */
const val CHECK_HEALTH_TIME_OUT = 10 * 60 * 1000
const val CHECK_HEALTH_LOG_TIME = 30 * 1000

const val DEVELOP_VERSION = "develop"

/**
 * Accepts both the short and the full spelling, so "ds" and "datastore" both give "datastore".
 */
val componentMapper = mapOf(
        "ds" to "datastore",
        "datastore" to "datastore",
        "ms" to "metastore",
        "metastore" to "metastore"
)

/**
 * Both "db" and "database" give "database", both "conf" and "config" give "config", and "all" maps
 * to itself.
 */
val targetMapper = mapOf(
        "db" to "database",
        "database" to "database",
        "config" to "config",
        "conf" to "config",
        "all" to "all"
)

/**
 * Overwrites .env with one KEY=VALUE line per config env entry, for example DS_PORT=8081. An empty
 * map yields an empty file. FileOutputStream truncates any earlier contents.
 */
private fun outputEnvFile(runtimeDir: File) {
    val envFile = runtimeDir.resolve(".env")
    if (!envFile.exists()) {
        envFile.createNewFile()
    }
    val envString = trantorCliConfig.env.map { "${it.key}=${it.value}" }.joinToString("\n")
    FileOutputStream(envFile).use { IOUtils.write(envString, it, Charset.forName("utf-8")) }
}

/**
 * "docker ps -aqf" lists only the IDs of matching containers, stopped ones included. A failed ps
 * prints its output and stops. Blank output means nothing to remove.
 */
fun stopRuntime() {
    val version = trantorCliConfig.runtimeRunningVersion ?: DEFAULT_RUNTIME_VERSION
    val runtimeDir = File("$RUNTIME_PATH/$version")
    val psResult = exec(arrayOf("docker", "ps", "-aqf", "name=trantor-"), runtimeDir)
    if (!psResult.successful) {
        TermUi.echo(psResult.message, err = true)
        return
    }
    if (psResult.message.isBlank()) {
        TermUi.echo(BASE_RUNTIME_DOWN_EMPTY)
        return
    }
    realStopRuntime(psResult, runtimeDir)
}

private fun realStopRuntime(psResult: ExecResult, runtimeDir: File) {
    // Each output line is one container ID, and all of them are passed to a single "docker rm -f"
    // call, which also kills running ones.
    val ids = psResult.message.split("\n").toTypedArray()
    val result = exec(arrayOf("docker", "rm", "-f", *ids), runtimeDir)
    if (result.successful) {
        TermUi.echo(BASE_RUNTIME_DOWN_SUCCESS)
    } else {
        TermUi.echo(BASE_RUNTIME_DOWN_FAIL, err = true)
        TermUi.echo(result.message, err = true)
    }
}

private fun checkMSHealth() {
    // Reads the same env map that outputEnvFile writes to .env, so the polled port matches the
    // compose configuration. If the key is absent, it falls back to 8082.
    val port = trantorCliConfig.env["META_STORE_PORT"] ?: "8082"
    checkHealth(port, "/actuator/health")
}

private fun checkDSHealth() {
    val port = trantorCliConfig.env["DS_PORT"] ?: "8081"
    checkHealth(port, "/api/data/health")
}

/**
 * Blocks the calling thread. Each loop checks the timeout first, then makes one GET, then sleeps 5
 * s. A non-2xx response and an IOException (for example, connection refused while containers
 * start) are both treated as not ready yet. The waiting message is printed at most once per 30 s.
 */
private fun doHealthCheck(checkPort: String, checkPath: String, callback: HealthCheckCallback) {
    TermUi.echo(BASE_RUNTIME_CHECK_HEALTH_START)
    val startTime = System.currentTimeMillis()
    var logTime = System.currentTimeMillis()
    while (true) {
        try {
            if (System.currentTimeMillis() - startTime >= CHECK_HEALTH_TIME_OUT) {
                callback.onFailure("健康检查超时")
                break
            }
            // use closes the HTTP response after its status is read.
            val successful = noArgGet("http://127.0.0.1:$checkPort$checkPath").use { it.isSuccessful }
            if (successful) {
                callback.onSuccessful()
                break
            }
            if (System.currentTimeMillis() - logTime >= CHECK_HEALTH_LOG_TIME) {
                TermUi.echo(BASE_RUNTIME_INIT_EMPTY)
                logTime = System.currentTimeMillis()
            }
        } catch (e: IOException) {
            if (System.currentTimeMillis() - logTime >= CHECK_HEALTH_LOG_TIME) {
                TermUi.echo(BASE_RUNTIME_INIT_EMPTY)
                logTime = System.currentTimeMillis()
            }
        }
        Thread.sleep(5000)
    }
}

private fun checkHealth(checkPort: String, checkPath: String) {
    doHealthCheck(checkPort, checkPath, object : HealthCheckCallback {
        override fun onSuccessful() {
            TermUi.echo(BASE_RUNTIME_UP_SUCCESS)
        }

        override fun onFailure(message: String) {
            TermUi.echo("$BASE_RUNTIME_INIT_FAIL，原因是 [$message]")
        }
    })
}

/**
 * The version and mode are saved before pulling, so a later stop finds this directory even if pull
 * or up fails. A pull failure returns before .env is written.
 */
fun startRuntime(version: String, develop: Boolean) {
    trantorCliConfig.runtimeRunningVersion = version
    trantorCliConfig.runtimeRunningDevelopMode = develop
    trantorCliConfig.save()
    val runtimeDir = File("$RUNTIME_PATH/${trantorCliConfig.runtimeRunningVersion}")
    TermUi.echo(BASE_RUNTIME_PULLING)
    val pullResult = execInherit(arrayOf("docker-compose", "pull"), runtimeDir)
    if (!pullResult.successful) {
        TermUi.echo(BASE_RUNTIME_PULL_FAIL, err = true)
        return
    }
    outputEnvFile(runtimeDir)
    // Develop mode scales metastore to zero containers, so there is no metastore to check.
    val command = if (develop) {
        arrayOf("docker-compose", "up", "-d", "--scale", "metastore=0")
    } else {
        arrayOf("docker-compose", "up", "-d")
    }
    val result = execInherit(command, runtimeDir)
    if (result.successful) {
        // The datastore is checked whenever the metastore is not started, and also for the
        // "develop" version even without develop mode.
        if (develop || version == DEVELOP_VERSION) {
            checkDSHealth()
        } else {
            checkMSHealth()
        }
    } else {
        TermUi.echo(BASE_RUNTIME_UP_FAIL, err = true)
        TermUi.echo(result.message, err = true)
    }
}

/**
 * Behaves like stopRuntime but prints nothing when no matching container exists.
 */
fun tryStopRuntime() {
    val version = trantorCliConfig.runtimeRunningVersion ?: DEFAULT_RUNTIME_VERSION
    val runtimeDir = File("$RUNTIME_PATH/$version")
    val psResult = exec(arrayOf("docker", "ps", "-aqf", "name=trantor-"), runtimeDir)
    if (!psResult.successful) {
        TermUi.echo(psResult.message, err = true)
        return
    }
    if (psResult.message.isNotBlank()) {
        realStopRuntime(psResult, runtimeDir)
    }
}

/**
 * The target must exist. Backup mode refuses to overwrite an existing backup and renames the
 * target instead. Any exception, including these, is caught and reported as CLEAN_FAIL, so callers
 * never see it thrown.
 */
private fun doClean(backup: Boolean, filePath: String, backupPath: String, dir: File) {
    try {
        val target = File("$dir/$filePath")
        if (!target.exists())
            throw UnexpectedException("target File do not exists")
        if (backup) {
            val backupFile = File("$dir/$backupPath")
            if (backupFile.exists()) {
                throw UnexpectedException("backupFile exists")
            }
            if (!target.renameTo(backupFile)) {
                throw UnexpectedException("Backup File Build Fail")
            }
            TermUi.echo("BackUp File : $backupFile")
        } else target.deleteRecursively()
        TermUi.echo(CLEAN_SUCCESS)
    } catch (e: Exception) {
        TermUi.echo(CLEAN_FAIL, err = true)
        TermUi.echo(e, err = true)
    }
}

fun cleanDB(backup: Boolean) {
    // Targets <workspace>/data/mysql.
    doClean(backup, "mysql", MYSQL_BACKUP_NAME, File(TRANTOR_WORKSPACE_PATH + "/data"))
}

fun cleanConfig(backup: Boolean) {
    doClean(backup, CLI_CONFIG_FILE_NAME, CLI_CONFIG_FILE_BACKUP_NAME, File(CLI_CONFIG_PATH))
}
