package io.terminus.trantor.cli

import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Runs the CLI's main in a child JVM, as the jar runs it, with TRANTOR_HOME and PATH from surefire.
 */
val trantorHome = File(System.getenv("TRANTOR_HOME"))
val configFile = File(trantorHome, "workspace/conf/cli-config.json")
val workDir = File(trantorHome.parentFile, "work").apply { mkdirs() }

fun startTrantor(
    vararg args: String,
    dir: File? = null,
    env: Map<String, String> = emptyMap(),
    jvmOptions: List<String> = emptyList()
): Process {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val command = listOf(java, "-cp", System.getProperty("java.class.path")) + jvmOptions +
        "io.terminus.trantor.cli.MainKt" + args
    return ProcessBuilder(command).directory(dir).redirectErrorStream(true)
        .apply { environment().putAll(env) }.start()
}

fun trantor(
    vararg args: String,
    dir: File? = null,
    env: Map<String, String> = emptyMap(),
    jvmOptions: List<String> = emptyList()
): String {
    val process = startTrantor(*args, dir = dir, env = env, jvmOptions = jvmOptions)
    process.outputStream.close()
    return process.inputStream.reader().readText().also { process.waitFor() }
}

fun writeConfig(json: String) {
    configFile.parentFile.mkdirs()
    configFile.writeText(json)
}

/**
 * A fresh folder under target/work, for files a test makes.
 */
fun freshDir(name: String) = File(workDir, name).apply { deleteRecursively(); mkdirs() }

fun freePort() = ServerSocket(0).use { it.localPort }

/**
 * Collects a running process's output lines; await gives the first line holding the text, waiting
 * up to 20 seconds for each line.
 */
class Lines(process: Process) {
    private val lines = LinkedBlockingQueue<String>()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine(lines::add) }
    }

    fun await(text: String): String =
        generateSequence { lines.poll(20, TimeUnit.SECONDS) }.first { it.contains(text) }
}

/**
 * Starts the meta store stand-in from stubs/ on the port, its output going to log, and waits until
 * it listens.
 */
fun startMetaStore(port: Int, log: File): Process =
    ProcessBuilder("metastore", port.toString()).redirectErrorStream(true).redirectOutput(log).start()
        .also { awaitPort(port) }

fun awaitPort(port: Int) {
    repeat(200) {
        try {
            return Socket("127.0.0.1", port).close()
        } catch (e: IOException) {
            Thread.sleep(100)
        }
    }
    error("nothing listens on $port")
}

/**
 * Ids of the docker stand-in's trantor- containers.
 */
fun containerIds(): List<String> =
    ProcessBuilder("docker", "ps", "-aqf", "name=trantor-").start().inputStream.reader().readLines()

fun removeContainers() {
    val ids = containerIds()
    if (ids.isNotEmpty()) ProcessBuilder(listOf("docker", "rm", "-f") + ids).start().waitFor()
}
