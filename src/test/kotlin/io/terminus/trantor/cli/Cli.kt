package io.terminus.trantor.cli

import java.io.File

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

fun trantor(vararg args: String, dir: File? = null, env: Map<String, String> = emptyMap(), jvmOptions: List<String> = emptyList()): String {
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
