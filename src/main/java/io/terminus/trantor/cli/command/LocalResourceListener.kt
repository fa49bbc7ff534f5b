/*
 * Reacts to a change or deletion of a file or directory under one module's watched path by posting
 * that module's name and path as JSON to a local reload endpoint. Creation events are not
 * overridden, so they fall to the adaptor's empty defaults.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.output.TermUi
import io.terminus.trantor.cli.common.JSON_TYPE
import io.terminus.trantor.cli.common.httpClient
import io.terminus.trantor.cli.common.toJson
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.commons.io.monitor.FileAlterationListenerAdaptor
import java.io.File

class LocalResourceListener(
        private val module: String,
        private val modulePath: String
): FileAlterationListenerAdaptor() {

    override fun onDirectoryChange(file: File) {
        callMetaStoreLoadResource()
    }

    override fun onDirectoryDelete(file: File) {
        callMetaStoreLoadResource()
    }

    override fun onFileChange(file: File) {
        callMetaStoreLoadResource()
    }

    override fun onFileDelete(file: File) {
        callMetaStoreLoadResource()
    }

    private fun callMetaStoreLoadResource() {
        TermUi.echo("reloading resource...")
        try {
            val body = toJson(mapOf("moduleResourcePath" to modulePath, "module" to module))
                .toRequestBody(JSON_TYPE)
            // The URL is fixed to localhost:8082, the same port Env prints as the default
            // META_STORE_PORT; a configured override is not read here.
            val req = Request.Builder().url("http://localhost:8082/api/trantor/local/load").post(body).build()
            val res = httpClient.newCall(req).execute()
            // Only a successful response's status message is echoed; an unsuccessful status prints
            // nothing.
            if (res.isSuccessful) TermUi.echo(res.message)
            res.close()
        } catch (e: Throwable) {
            TermUi.echo("reloading resource fail: ${e.message}")
        }
    }

}
