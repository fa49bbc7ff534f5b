/*
 * Maps an old resource key of a given type to its new key, using the loaded data list.
 */
package io.terminus.trantor.cli.command

class OldKeyData {

    var data: List<OldKeyResource> = emptyList()

    fun getNewKey(oldKey: String, type: OldKeyResource.ResourceType): String {
        val resources = data.filter { it.type == type && it.oldKey == oldKey }
        if (resources.isEmpty()) {
            return oldKey
        } else if (resources.size == 1) {
            return resources.first().resourceKey
        } else {
            // With several matches, the first non-System entry wins; if every match is System, the
            // old key is returned unchanged.
            val resource = resources.firstOrNull { it.modificationType != OldKeyResource.ModificationType.System }
            return resource?.resourceKey ?: oldKey
        }
    }

}
