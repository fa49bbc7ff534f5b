@file:JvmName("ProxyKt")

package io.terminus.trantor.cli.command

import io.terminus.trantor.cli.common.TRANTOR_HOME_PATH
import io.terminus.trantor.cli.common.TRANTOR_WORKSPACE_PATH
import okhttp3.OkHttpClient

val PROXY_RUNTIME_PATH = "$TRANTOR_HOME_PATH/lib/runtime/proxy"

val TEMP_DIR_PATH = "$TRANTOR_WORKSPACE_PATH/proxy/tmp"

val DEFAULT_CONFIG_PATH = "${TRANTOR_WORKSPACE_PATH}/proxy/?version?/config.yml"

val DEFAULT_CONFIG_CONTENT = "metaStoreUrl: https://dev-gateway.example/t-project/trantordeployment/meta_store\n" +
        "gatewayUrl: https://dev-gateway.example\n" +
        "modules:\n" +
        "  base:\n" +
        "    url: http://localhost:8090"

private val TLP_OSS_PREFIX = "https://tlp-downloads.example/cli-tlp"

private val TLP_OSS_SUFFIX = ".jar"

val httpClient = OkHttpClient()
