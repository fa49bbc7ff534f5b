/*
 * Manages local versions of a proxy runtime jar: it reads a remote JSON manifest of version names,
 * downloads a chosen version into its own directory under the runtime path, records the selected
 * version in the shared CLI config and launches it as a child java process. The Proxy command
 * passes its positional subcommand to run, list, use or delete. Run calls use first, so a version
 * that is not yet local is downloaded before launch. Both use and download save the current
 * version to trantorCliConfig, and run then reads it back to find the runtime directory.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.output.TermUi
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.default
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.types.file
import com.github.ajalt.clikt.parameters.types.int
import com.google.gson.JsonParser
import io.terminus.trantor.cli.common.TRANTOR_HOME_PATH
import io.terminus.trantor.cli.common.TRANTOR_WORKSPACE_PATH
import io.terminus.trantor.cli.common.trantorCliConfig
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils

val PROXY_RUNTIME_PATH = "$TRANTOR_HOME_PATH/lib/runtime/proxy"

val TEMP_DIR_PATH = "$TRANTOR_WORKSPACE_PATH/proxy/tmp"

/**
 * In run, the literal ?version? placeholder is replaced with the current version, giving one
 * config file per version.
 */
val DEFAULT_CONFIG_PATH = "${TRANTOR_WORKSPACE_PATH}/proxy/?version?/config.yml"

val DEFAULT_CONFIG_CONTENT = "metaStoreUrl: https://dev-gateway.example/t-project/trantordeployment/meta_store\n" +
        "gatewayUrl: https://dev-gateway.example\n" +
        "modules:\n" +
        "  base:\n" +
        "    url: http://localhost:8090"

private val TLP_OSS_PREFIX = "https://tlp-downloads.example/cli-tlp"

private val TLP_OSS_SUFFIX = ".jar"

val httpClient = OkHttpClient()

class Proxy : CliktCommand(help = "轻量化底座(本地代理)") {
    // Any value other than the four listed, including the default help, falls through run's when
    // and prints the help text.
    private val command by argument(
        "command", "命令",
        mapOf(
            "run" to "启动服务",
            "list" to "查看版本",
            "use" to "使用指定版本",
            "delete" to "删除指定版本"
        )
    ).default("help")
    private val version: String? by option("-v", "--version", metavar = "<version>", help = "指定版本")
    private val config: File? by option("-c", "--config", help = "配置文件地址").file()
    private val port: Int by option("-p", "--port", help = "代理服务器端口").int().default(8008)

    override fun run() {
        when (command) {
            "delete" -> return delete(version)
            "run" -> return run(version, config, port)
            "use" -> return use(version).let { }
            "list" -> return list()
        }
        echo(getFormattedHelp())
    }

    private fun run(version: String?, config: File?, port: Int) {
        if (!use(version)) return
        val v = trantorCliConfig.tlpCurrentVersion
        val runtimeDir = File(PROXY_RUNTIME_PATH + "/${v}")
        if (!runtimeDir.exists()) return echo("${v} 版本不存在，无法启动")

        // Without -c, the per-version config is written with default content if absent and opened
        // in an editor before launch; v is non-null because use succeeded and saved it.
        val configFile = config ?: File(DEFAULT_CONFIG_PATH.replace("?version?", v!!)).apply(::editConfig)
        val process = Runtime.getRuntime().exec(
            arrayOf(
                "java",
                "-Djava.io.tmpdir=${TEMP_DIR_PATH}",
                "-Dserver.port=${port}",
                "-jar",
                "tlp.jar",
                "--config=${configFile.absolutePath}"
            ),
            null, runtimeDir
        )
        // The hook kills the child java process when the CLI exits, for example on Ctrl-C.
        Runtime.getRuntime().addShutdownHook(Thread(process::destroy))

        // The child gets no stdin; stderr is drained on a separate thread while stdout is read
        // here, so neither pipe fills and stalls the child, and waitFor is reached only after
        // stdout closes.
        process.outputStream.close()
        thread { process.errorStream.reader().forEachLine { echo(it, err = true) } }
        process.inputStream.reader().forEachLine(::echo)
        process.waitFor()
    }

    private fun list() {
        remoteVersion().forEach {
            // A remote version that is present locally is shown with "(Current)" if config selects
            // it, otherwise with "(Downloaded)"; a version that is not local is printed by name
            // only.
            if (localVersion().contains(it)) {
                if (trantorCliConfig.tlpCurrentVersion == it) {
                    echo("$it (Current)")
                } else {
                    echo("$it (Downloaded)")
                }
            } else echo(it)
        }
    }

    private fun use(version: String?): Boolean {
        // With no -v, the stable release is looked up remotely; if none exists a message is
        // printed and false returned.
        val v = (version ?: getStable()) ?: return echo("暂无稳定版本,可使用list命令查看更多版本").run { false }
        if (localVersion().contains(v)) {
            trantorCliConfig.tlpCurrentVersion = v
            trantorCliConfig.save()
        } else {
            try {
                echo("正在下载 [ $v ] 版本，请稍等...")
                download(v)
            } catch (e: Exception) {
                // A failed download removes the partly created version directory so localVersion
                // will not list it.
                delete(File("$PROXY_RUNTIME_PATH/$v"))
                return echo("没有 [ $v ] 版本，无法下载。").run { false }
            }
        }
        echo("current version: $v")
        return true
    }

    private fun delete(version: String?) {
        if (version.isNullOrBlank()) return echo("请通过 -v 指定需要删除的版本")
        delete(File("$PROXY_RUNTIME_PATH/${version}"))
        if (trantorCliConfig.tlpCurrentVersion == version) {
            // If the deleted version was current, the first RELEASE entry of the reversed local
            // listing becomes current, else the first entry of that listing, else the empty
            // string.
            val currentVersion =
                localVersion().reversed().filter { it.contains("RELEASE") }.ifEmpty { localVersion().reversed() }
                    .run { if (isEmpty()) "" else get(0) }
            trantorCliConfig.tlpCurrentVersion = currentVersion
            trantorCliConfig.save()
        }
        return echo("已删除 [ $version ] 版本")
    }

    private fun getStable(): String? {
        val remoteVersion = remoteVersion()
        return if (remoteVersion.isNotEmpty()) {
            // The list is already reversed, so this picks the last RELEASE in manifest order; e.g.
            // manifest [1.0-RELEASE, 1.1-SNAPSHOT, 1.2-RELEASE] yields 1.2-RELEASE.
            remoteVersion.filter { it.contains("RELEASE") }.let { if (it.isEmpty()) null else it[0] }
        } else null
    }

    private fun localVersion(): List<String> {
        val tlpDirectory = File(PROXY_RUNTIME_PATH)
        // Each subdirectory name under the runtime path counts as one installed version.
        return if (!tlpDirectory.exists())
            mutableListOf()
        else
            tlpDirectory.listFiles { f: File -> f.isDirectory }.map { it.name }
    }

    private fun remoteVersion(): List<String> {
        val list = mutableListOf<String>()
        val request = Request.Builder()
            .url("$TLP_OSS_PREFIX/manifest.json")
            .build()
        val response = httpClient.newCall(request).execute()
        // The manifest body must be a JSON array of strings; the result reverses manifest order.
        val versionList = JsonParser.parseString(response.body!!.byteString().string(StandardCharsets.UTF_8)).asJsonArray
        for (item in versionList) {
            list.add(item.asString)
        }
        return list.reversed()
    }

    private fun download(version: String) {
        if (!localVersion().contains(version)) {
            val remoteFilePath = "$TLP_OSS_PREFIX/$version$TLP_OSS_SUFFIX"
            // The remote name is version plus .jar, saved as tlp.jar inside a directory named
            // after the version, where run launches it.
            val localFilePath = File("$PROXY_RUNTIME_PATH/$version/tlp.jar")
            if (!localFilePath.parentFile.exists()) {
                localFilePath.parentFile.mkdirs()
            }
            downloadFile(remoteFilePath, localFilePath)
            trantorCliConfig.tlpCurrentVersion = version
            trantorCliConfig.save()
        }
    }

    private fun downloadFile(remoteFilePath: String, localFilePath: File) {
        val request = Request.Builder().url(remoteFilePath).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("${response.code} $remoteFilePath")

            FileUtils.writeByteArrayToFile(localFilePath, IOUtils.toByteArray(response.body!!.byteStream()))
        }
    }

    private fun delete(file: File) {
        if (!file.exists()) return
        if (file.isDirectory) {
            // Children are deleted first because File.delete removes only empty directories.
            file.listFiles().forEach(::delete)
            file.delete()
        }
        if (file.isFile) file.delete()
    }

    private fun editConfig(config: File) {
        if (!config.exists()) {
            config.parentFile.mkdirs()
            config.createNewFile()
            FileOutputStream(config).use {
                IOUtils.write(DEFAULT_CONFIG_CONTENT, it, Charset.forName("utf-8"))
            }
        }
        // The editor opens whichever branch ran, so run waits here until the editor returns.
        TermUi.editFile(config.absolutePath, extension = ".yml")
    }
}
