/*
 * Implements the deploy subcommand, which uploads a metadata JSON file to a remote meta store. run
 * first works out the directory, then resolves the store URL from the CLI config, checks that the
 * file exists, reads it as UTF-8 and POSTs it. Any exception in those steps is printed to stderr
 * and does not propagate.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.arguments.default
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import io.terminus.trantor.cli.common.exec
import io.terminus.trantor.cli.common.jsonPost
import io.terminus.trantor.cli.common.loadTrantorCliConfig
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.charset.StandardCharsets
import org.apache.commons.io.IOUtils

class Deploy :
    CliktCommand(help = "发布 Trantor resources 元信息") {

    private val metadataFileName by argument("metadataFileName", "需要发布的元信息文件名")
        .default("trantor-module-metadata.json")
    private val argFilePath by option(names = arrayOf("--path", "-p"), help = "需要发布的元信息文件所在目录")
        .default(".", "当前命令执行目录")
    private val remoteMetaStoreKey by option(
        names = arrayOf("--remote", "-r"),
        help = "发布到目标 Meta Store, 在 trantor config 中配置 URL"
    ).required()

    override fun run() {
        // Only the default "." is replaced by the output of pwd; any other path is used exactly as
        // given.
        val filePath = if (argFilePath == ".") {
            val result = exec(arrayOf("pwd"), null) {}
            // If pwd fails, run returns before any config lookup or upload.
            if (!result.successful) {
                echo(message = "获取当前目录失败，请重试或尝试指定文件目录", trailingNewline = true, err = true)
                return
            }
            result.message
        } else {
            argFilePath
        }

        try {
            val metaStoreURL = remoteMetaStoreURLByKey(key = remoteMetaStoreKey)
            val file = findMetadataFile(metadataFileName, filePath)
            val metaDataJson = fetchMetadata(file)
            deployMetadata(metaStoreURL = metaStoreURL, content = metaDataJson)
        } catch (e: Exception) {
            echo(message = e.message, trailingNewline = true, err = true)
        }
    }

    private fun remoteMetaStoreURLByKey(key: String): String {
        val map = loadTrantorCliConfig().remoteMetaStore
        var metaStoreURL = map[key] ?: key
        if (metaStoreURL.isBlank()) {
            throw IllegalStateException("未找到 key 为 {$key} 的remoteMetaStore, 请运行 trantor config 检查配置")
        }
        if (!metaStoreURL.startsWith("http://") && !metaStoreURL.startsWith("https://")) {
            metaStoreURL = "http://$metaStoreURL"
        }
        return metaStoreURL
    }

    private fun findMetadataFile(fileName: String, filePath: String): File {
        // Only filePath/fileName is checked. A missing file throws FileNotFoundException, and run
        // prints its message.
        val metadataFile = File("$filePath/$fileName")
        if (!metadataFile.exists()) {
            throw FileNotFoundException(
                "$filePath${System.lineSeparator()}" +
                    "$filePath/target ${System.lineSeparator()}下均未找到指定 JAR $fileName"
            )
        }
        return metadataFile
    }

    private fun fetchMetadata(file: File): String {
        // use closes the stream even when reading throws.
        return FileInputStream(file).use { IOUtils.toString(it, StandardCharsets.UTF_8) }
    }

    private fun deployMetadata(metaStoreURL: String, content: String) {
        echo(message = "========== 上传元信息中")
        // use closes the response after the status check. A status outside 2xx throws with the
        // body text, which run prints to stderr.
        jsonPost("$metaStoreURL/api/internal/trantor/metadata/json", content).use { response ->
            if (response.isSuccessful) {
                echo(message = "========== 上传元信息成功")
            } else {
                throw IllegalStateException("========== 上传失败 ${response.body?.string()}")
            }
        }

    }
}
