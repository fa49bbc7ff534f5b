package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.types.file
import io.terminus.trantor.cli.common.PWDFile
import io.terminus.trantor.cli.common.gson
import java.io.File

class OldKeyMigration : CliktCommand(
    name = "old-key-migration",
    help = "资源文件版本迁移") {

    private val oldKeyJsonFile by argument(
        name = "OldKeyJsonFile",
        help = "到 Trantor 对应 database 运行sql, 导出 JSON, 保存成文件: " +
                "\nselect oldKey,resourceKey, modificationType, 'View' as type from meta_store__view where activated = 1 group by resourceKey union all " +
                "select oldKey,resourceKey, modificationType, 'Action' as type from meta_store__action where activated = 1 group by resourceKey"
    ).file(mustExist = true, canBeDir = false, mustBeReadable = true)

    override fun run() {
        // 读取数据
        val oldKeyData = oldKeyJsonFile.reader().use { gson.fromJson(it, OldKeyData::class.java) }
        // action > view 与 action 共同使用一个 key, 所以这里特意把 Action 拿出来单独使用, 避免迁移时被迁移到 view
        val actionData = oldKeyData.data.filter { it.type == OldKeyResource.ResourceType.Action }
        // Each old key is replaced only as a whole key, in one pass, so a new key is never replaced again;
        // where one old key has several entries, the first wins.
        val newKeys = actionData.filter { it.oldKey.isNotEmpty() }.reversed().associate { it.oldKey to it.resourceKey }
        val oldKeys = Regex(newKeys.keys.sortedByDescending { it.length }.joinToString("|", "(?<!\\w)(?:", ")(?!\\w)") { Regex.escape(it) })

        // 使用映射表, 更新所有文件
        PWDFile.filterFiles { it.name.endsWith("-view.xml") || it.name.endsWith(".js") || it.name.endsWith(".ts") }.forEach {
            echo("migration resource ${it.name}:")

            var content: String = it.readText()
            if (newKeys.isNotEmpty()) content = oldKeys.replace(content) { match -> newKeys.getValue(match.value) }
            // Every matched file is rewritten, even when no key occurred in it.
            it.writeText(content)
        }

        // 更新所有 action 文件
        PWDFile.filterFiles { it.name.endsWith("-actions.json") }.forEach {
            echo("migration action ${it.name}:")

            // Entries come back as maps; editing each "extra" map in place is what the later
            // toJson writes out.
            val actions = it.reader().use { reader -> gson.fromJson(reader, List::class.java) }
            actions.forEach {
                val map = it as Map<String, Any>
                // Every action must carry an "extra" object; a missing one makes this cast throw.
                val extra: MutableMap<String, String> = map["extra"] as MutableMap<String, String>
                extra.useNewKey("actionKey", oldKeyData)
                extra.useNewKey("processorActionKey", oldKeyData)
                extra.useNewKey("target", oldKeyData, type = OldKeyResource.ResourceType.View)
            }
            it.writeText(gson.toJson(actions))
        }
    }

    /**
     * 替换 Extra.xxx => newKey
     *
     * @param type 这个属性比较特殊, 因为 view 和 action 目前共用一个 key, 所以需要修改 actionKey 和 processorActionKey 时使用 ResourceType.Action (默认,无需填写)
     * 修改 target 时使用 ResourceType.View
     */
    private fun MutableMap<String, String>.useNewKey(
        extraKey: String,
        oldKeyData: OldKeyData,
        type: OldKeyResource.ResourceType = OldKeyResource.ResourceType.Action
    ) {
        if (this.containsKey(extraKey)) {
            // The stored value must be a string, otherwise this cast throws.
            val oldKey = this[extraKey] as String
            val newKey = oldKeyData.getNewKey(oldKey, type)
            // Unchanged keys are neither rewritten nor logged.
            if (oldKey != newKey) {
                this[extraKey] = newKey
                echo("\tmigration $extraKey set oldKey[$oldKey] to newKey[$newKey]")
            }
        }
    }

    private fun File.filterFiles(filter: (File) -> Boolean): List<File> {
        // listFiles gives null for an unreadable directory, which counts as no files; directories
        // themselves never reach the filter.
        return listFiles()?.flatMap {
            when {
                it.isDirectory -> it.filterFiles(filter)
                filter(it) -> listOf(it)
                else -> emptyList()
            }
        } ?: emptyList()
    }
}
