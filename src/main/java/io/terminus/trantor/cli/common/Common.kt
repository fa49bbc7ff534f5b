package io.terminus.trantor.cli.common

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.util.Properties

/**
 * TRANTOR_HOME when set, otherwise ~/.trantor.
 */
val TRANTOR_HOME_PATH: String = System.getenv("TRANTOR_HOME") ?: "${System.getProperty("user.home")}/.trantor"
val TRANTOR_WORKSPACE_PATH = "$TRANTOR_HOME_PATH/workspace"

/**
 * The project version, written into version.properties by the build.
 */
val TRANTOR_VERSION: String = Properties().apply {
    ExecResult::class.java.getResourceAsStream("/version.properties")?.use { load(it) }
}.getProperty("version", "unknown")

/**
 * The folder the command runs in.
 */
val PWDFile = File(System.getProperty("user.dir"))

/**
 * Numbers read into maps keep their form, so rewritten resource files do not turn 1 into 1.0.
 */
val gson: Gson = GsonBuilder()
    .setPrettyPrinting()
    .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
    .create()

fun toJson(any: Any?): String = gson.toJson(any)

val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

val httpClient = OkHttpClient()

fun noArgGet(url: String): Response = httpClient.newCall(Request.Builder().url(url).build()).execute()

fun jsonPost(url: String, content: String): Response =
    httpClient.newCall(Request.Builder().url(url).post(content.toRequestBody(JSON_TYPE)).build()).execute()
