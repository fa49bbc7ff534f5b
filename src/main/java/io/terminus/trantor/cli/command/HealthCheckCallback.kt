/*
 * Callback reporting a health check's outcome: success, or failure with a message.
 */
package io.terminus.trantor.cli.command

interface HealthCheckCallback {
    fun onSuccessful()

    fun onFailure(message: String)

}
