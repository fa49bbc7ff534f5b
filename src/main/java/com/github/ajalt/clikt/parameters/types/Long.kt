/*
 * Adds Long conversions for Clikt arguments and options. Both extensions pass each raw string to
 * valueToLong, which parses it or throws BadParameterValue so Clikt reports a usage error. They
 * keep the existing completion candidates, and options also keep their environment-variable split.
 */
package com.github.ajalt.clikt.parameters.types

import com.github.ajalt.clikt.core.BadParameterValue
import com.github.ajalt.clikt.parameters.arguments.ProcessedArgument
import com.github.ajalt.clikt.parameters.arguments.convert
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.convert

/**
 * 将参数或选项解析为特定类型的值
 * */
fun valueToLong(it: String): Long {
    // toLongOrNull also returns null for out-of-range text such as 9223372036854775808, so that
    // input fails here too.
    return it.toLongOrNull() ?: throw BadParameterValue("$it is not a valid integer")
}

fun ProcessedArgument<String, String>.long(): ProcessedArgument<Long, Long> {
    val completionCandidates = completionCandidatesWithDefault.default
    return convert(completionCandidates = completionCandidates) {
        valueToLong(it)
    }
}

fun OptionWithValues<String?, String, String>.long(): OptionWithValues<Long?, Long, Long> {
    val metavar = "INT"
    val envvarSplit = this.envvarSplit.default
    val completionCandidates = completionCandidatesWithDefault.default

    return convert(metavar, envvarSplit, completionCandidates) {
        valueToLong(it)
    }
}
