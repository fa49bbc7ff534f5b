/*
 * Moves resource files found anywhere under PWDFile into one subdirectory per model. migrate runs
 * the view pass before the action pass. The view pass reads each view-manifest.json as a list of
 * entries and adds each entry's fields as attributes on the opening View tag of its template. It
 * writes the result to <forModel>/<key>.view.xml, copies any controller beside it, then moves the
 * template, controller and manifest into __backup__. The action pass splits each *-actions.json
 * list into one <forModel>/<key>-action.json per entry and then backs up the source.
 */
package io.terminus.trantor.cli.command.migration

import com.github.ajalt.clikt.output.TermUi
import com.google.gson.reflect.TypeToken
import io.terminus.trantor.cli.command.ResourceMigration
import io.terminus.trantor.cli.common.PWDFile
import io.terminus.trantor.cli.common.gson
import org.apache.commons.io.FileUtils
import org.apache.commons.io.FilenameUtils
import org.apache.commons.io.IOUtils
import org.dom4j.io.SAXReader
import java.io.File
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern

/**
 * Matched against a whole line, so only lines that start with "<View " and have no leading
 * indentation are rewritten.
 */
const val VIEW_PATTERN = "<View .*"

/**
 * Matched against the whole absolute path. Output files named "<key>-action.json" do not match, so
 * a later pass does not pick them up.
 */
const val ACTION_FILE_PATTERN = ".*-actions\\.json"

/**
 * Needs a "/" right before the file name in the absolute path.
 */
const val VIEW_MANIFEST_FILE_PATTERN = ".*/view-manifest.json"

/**
 * 版本迁移 v5
 * 主要完成资源文件路径规则的变更，按照 目录/:单据 进行，不在按全部放置 resource/.. 中
 *
 * 1. action manifest 文件变更为 resource/<单据>/<key>-action.json
 * 2. view manifest 文件变更为 resource/<单据>/<key>.view.xml
 */
class ResourceMigration05 : ResourceMigration {
    override fun migrate() {
        migrateView()
        migrateAction()
    }

    /**
     * Listing all files recursively with no extension filter and then matching by regex finds
     * manifests at any depth.
     */
    private fun migrateView() {
        // view manifest file: 管理所有的文件
        val manifestFiles = FileUtils.listFiles(PWDFile, null, true)
                .filter { Pattern.matches(VIEW_MANIFEST_FILE_PATTERN, it.absolutePath) }

        manifestFiles.forEach { manifestFile ->
            InputStreamReader(manifestFile.inputStream(), Charsets.UTF_8).use {
                TermUi.echo("正在处理 view manifest file: ${manifestFile.name}, 源文件移动至: __backup__/${manifestFile.name}]")

                // Template and controller paths in the manifest are resolved against the
                // manifest's own directory.
                val resourceDir = manifestFile.parent

                // Each entry must hold string "template" and "forModel" values. The casts below
                // fail otherwise.
                val viewInfoList = gson.fromJson<List<Map<String, Any?>>>(it, object : TypeToken<List<Map<String, Any?>>>() {}.rawType)

                viewInfoList.forEach { viewInfo ->
                    val viewFile = FileUtils.getFile(resourceDir, viewInfo["template"] as String)

                    TermUi.echo("正在处理 view file: ${viewFile.name}, 源文件移动至: __backup__/${viewFile.name}]")

                    val viewLines = mutableListOf<String>()
                    InputStreamReader(viewFile.inputStream(), Charsets.UTF_8).use { reader ->
                        val lineReader = IOUtils.toBufferedReader(reader)
                        var line = lineReader.readLine()

                        while (line != null) {
                            if (Pattern.matches(VIEW_PATTERN, line)) {
                                // The View start tag is not closed on its own line, so it is
                                // turned into a self-closing element that parses as a standalone
                                // document, e.g. `<View a="1">` becomes `<View a="1"/>`.
                                var viewElementString = line.trim()
                                if (viewElementString.endsWith(">")) {
                                    viewElementString = viewElementString.substring(0, viewElementString.length - 1)
                                    viewElementString += "/>"
                                }
                                val document = SAXReader().read(IOUtils.toInputStream(viewElementString, StandardCharsets.UTF_8))
                                val viewElement = document.rootElement

                                // 添加属性
                                viewElement.addAttribute("forModel", viewInfo["forModel"] as String)
                                // Missing manifest fields are passed through as null.
                                viewElement.addAttribute("name", viewInfo["name"] as String?)
                                viewElement.addAttribute("desc", viewInfo["desc"] as String?)
                                viewElement.addAttribute("type", viewInfo["type"] as String?)
                                // A Boolean becomes its text, e.g. true gives "true".
                                viewElement.addAttribute("isDefault", (viewInfo["isDefault"] as Boolean?)?.toString())

                                // After serialising, the self-closing end is turned back into ">".
                                // The line then opens the element again for the child lines and
                                // closing tag that follow.
                                line = viewElement.asXML().replace("/>", ">")
                            }

                            viewLines += line

                            line = lineReader.readLine()
                        }
                    }
                    //视图文件 new: resource/<单据>/<key>.view.xml
                    val modelDir = File(resourceDir, viewInfo["forModel"] as String)
                    if (!modelDir.exists()) {
                        modelDir.mkdir()
                    }

                    val newViewFile = File(modelDir, "${viewInfo["key"]}.view.xml")
                    // Lines are joined with "\n", so original line endings become LF and the file
                    // has no trailing newline.
                    newViewFile.writeText(viewLines.joinToString("\n"))

                    //copy controller 到对应的目录
                    if (viewInfo["controller"] != null) {
                        val controllerFile = File(resourceDir, viewInfo["controller"] as String)
                        val extension = FilenameUtils.getExtension(controllerFile.name)

                        // The controller keeps its extension but takes the view key as its name,
                        // e.g. "list.js" for key "list". An existing target is overwritten.
                        controllerFile.copyTo(File(modelDir, "${viewInfo["key"]}.$extension"), true)

                        // 备份源 controller 文件
                        backup(controllerFile)
                    }

                    //备份源 view file
                    backup(viewFile)
                }
            }
            //备份manifest文件
            backup(manifestFile)
        }
    }

    /**
     * 迁移 action
     */
    private fun migrateAction() {
        val resources = FileUtils.listFiles(PWDFile, null, true)
                .filter { Pattern.matches(ACTION_FILE_PATTERN, it.absolutePath) }

        resources.forEach { resourceFile ->
            InputStreamReader(resourceFile.inputStream(), Charsets.UTF_8).use { reader ->
                val resourceDir = resourceFile.parent
                TermUi.echo("正在处理 action file: ${resourceFile.name}, 源文件移动至: __backup__/${resourceFile.name}]")
                val actions = gson.fromJson<List<Map<String, Any?>>>(reader, object : TypeToken<List<Map<String, Any?>>>() {}.rawType)
                // Each entry is written whole, including its forModel and key. The source file is
                // backed up only after every entry has been written.
                actions.forEach { action ->
                    val forModel = action["forModel"] as String
                    val key = action["key"] as String
                    /**
                     * new :  resource/<单据>/<key>-action.json
                     */
                    val modelDir = File(resourceDir, forModel)
                    // mkdir creates a single level, which is enough because the parent directory
                    // already holds the source file.
                    if (!modelDir.exists()) {
                        modelDir.mkdir()
                    }

                    val actionFile = File(modelDir, "$key-action.json")
                    actionFile.writeText(gson.toJson(action))
                }

                //备份源 action file
                backup(resourceFile)
            }
        }
    }

    /**
     * The file is moved, not copied, so it disappears from its original place.
     */
    private fun backup(resourceFile: File) {
        val resourceDir = resourceFile.parent
        // Each source directory gets its own __backup__ folder beside the file.
        val backupDir = File(resourceDir, "__backup__")

        if (!backupDir.exists()) {
            backupDir.mkdirs()
        }

        // For example, "a-actions.json" becomes "__backup__/a-actions.json.backup".
        val backupFile = File(backupDir, "${resourceFile.name}.backup")
        resourceFile.renameTo(backupFile)
    }

}
