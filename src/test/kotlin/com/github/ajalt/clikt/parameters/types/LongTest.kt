/*
 * Checks clikt's long() conversion on both an argument and an option. A Command is parsed from a
 * word list and its Long values are read back, and a decimal in either place must make parse throw
 * BadParameterValue.
 */
package com.github.ajalt.clikt.parameters.types

import com.github.ajalt.clikt.core.BadParameterValue
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.arguments.argument
import com.github.ajalt.clikt.parameters.options.option
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class LongTest {

    private class Command : CliktCommand() {
        val count by argument().long()
        val size by option("--size").long()
        override fun run() = Unit
    }

    @Test
    fun `long parses whole numbers and refuses others`() {
        val command = Command().apply { parse(listOf("42", "--size", "42")) }
        assertEquals(42L, command.count)
        assertEquals(42L, command.size)
        assertFailsWith<BadParameterValue> { Command().parse(listOf("1.5")) }
        // A valid argument here means only the option's value can cause the failure.
        assertFailsWith<BadParameterValue> { Command().parse(listOf("1", "--size", "1.5")) }
    }
}
