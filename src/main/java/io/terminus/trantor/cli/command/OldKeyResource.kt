/*
 * One old-key row: the old key, its new resource key, the kind of change, and whether it is a view
 * or an action.
 */
package io.terminus.trantor.cli.command

class OldKeyResource {
    /**
     * Reading a lateinit field before it is set throws an exception.
     */
    lateinit var oldKey: String
    lateinit var resourceKey: String
    lateinit var modificationType: ModificationType
    lateinit var type: ResourceType

    enum class ResourceType {
        View,
        Action
    }

    enum class ModificationType {
        Static,
        System,
        Custom
    }
}
