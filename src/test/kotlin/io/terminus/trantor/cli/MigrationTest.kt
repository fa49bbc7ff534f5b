/*
 * Runs two file-rewriting commands in a fresh folder under work and compares the files they leave
 * behind. migration 05 reads view-manifest.json and the per-model action files. It writes each
 * view into a folder named by forModel, adds the manifest fields as attributes and moves the
 * originals to __backup__. old-key-migration applies a JSON key table to the .js, view and action
 * files in the folder it runs in.
 */
package io.terminus.trantor.cli

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MigrationTest {

    @Test
    fun `migration 05 moves views and actions into model folders and backs up the originals`() {
        val dir = freshDir("migration")
        // The second entry has no name, isDefault or controller, so its view gets only forModel
        // and desc, and no .js file is expected for it.
        dir.resolve("view-manifest.json").writeText(
            """[{"template": "a.xml", "forModel": "Order", "key": "order_list", "name": "List", "isDefault": true, "controller": "a.js"},
               {"template": "b.xml", "forModel": "Order", "key": "order_form", "desc": "Form"}]"""
        )
        dir.resolve("a.xml").writeText("<View title=\"A\">\n  <Table/>\n</View>")
        dir.resolve("b.xml").writeText("<View title=\"B\">\n</View>")
        dir.resolve("a.js").writeText("export default {}")
        dir.resolve("order-actions.json").writeText("""[{"forModel": "Order", "key": "submit", "order": 1}]""")

        trantor("migration", "05", dir = dir)

        // The attributes follow the template's own title in manifest order, isDefault becomes the
        // string "true", and the body is kept exactly.
        assertEquals(
            "<View title=\"A\" forModel=\"Order\" name=\"List\" isDefault=\"true\">\n  <Table/>\n</View>",
            dir.resolve("Order/order_list.view.xml").readText()
        )
        assertEquals("<View title=\"B\" forModel=\"Order\" desc=\"Form\">\n</View>", dir.resolve("Order/order_form.view.xml").readText())
        assertEquals("export default {}", dir.resolve("Order/order_list.js").readText())
        val action = dir.resolve("Order/submit-action.json").readText()
        assertContains(action, "\"key\": \"submit\"")
        // The newline after 1 shows that the action is pretty-printed and that the number stays 1
        // rather than becoming 1.0.
        assertContains(action, "\"order\": 1\n")
        listOf("view-manifest.json", "a.xml", "b.xml", "a.js", "order-actions.json").forEach {
            assertTrue(dir.resolve("__backup__/$it.backup").exists(), it)
            assertFalse(dir.resolve(it).exists(), it)
        }
    }

    @Test
    fun `old-key-migration rewrites keys in resources and actions, preferring a non-System match`() {
        val dir = freshDir("old-key")
        val keys = dir.resolve("keys.json")
        // The table chains oldAct to m_NewAct and m_NewAct to m_Newer, and it lists twice under
        // both a System entry and a Custom entry.
        keys.writeText(
            """{"data": [
              {"oldKey": "oldAct", "resourceKey": "m_NewAct", "modificationType": "Custom", "type": "Action"},
              {"oldKey": "m_NewAct", "resourceKey": "m_Newer", "modificationType": "Custom", "type": "Action"},
              {"oldKey": "oldView", "resourceKey": "m_NewView", "modificationType": "Static", "type": "View"},
              {"oldKey": "twice", "resourceKey": "sys_Twice", "modificationType": "System", "type": "Action"},
              {"oldKey": "twice", "resourceKey": "m_Twice", "modificationType": "Custom", "type": "Action"}]}"""
        )
        val src = dir.resolve("src").apply { mkdirs() }
        src.resolve("a.js").writeText("call('oldAct'); call('oldActor')")
        src.resolve("a-view.xml").writeText("<View action=\"oldAct\" target=\"oldView\"/>")
        src.resolve("a-actions.json").writeText(
            """[{"extra": {"actionKey": "twice", "processorActionKey": "oldAct", "target": "oldView"}}]"""
        )

        trantor("old-key-migration", keys.path, dir = src)

        // Whole keys only, each replaced once.
        assertEquals("call('m_NewAct'); call('oldActor')", src.resolve("a.js").readText())
        // Only action keys are replaced in view files; views share keys with actions.
        assertEquals("<View action=\"m_NewAct\" target=\"oldView\"/>", src.resolve("a-view.xml").readText())
        val actions = src.resolve("a-actions.json").readText()
        // twice maps to m_Twice even though the System entry comes first. target, a view key, is
        // replaced here although it was left alone in the view file.
        assertContains(actions, "\"actionKey\": \"m_Twice\"")
        assertContains(actions, "\"processorActionKey\": \"m_NewAct\"")
        assertContains(actions, "\"target\": \"m_NewView\"")
    }
}
