/*
 * Pairs a command's output message with a success flag, which defaults to success.
 */
package io.terminus.trantor.cli.common

data class ExecResult(val message: String, val successful: Boolean = true)
