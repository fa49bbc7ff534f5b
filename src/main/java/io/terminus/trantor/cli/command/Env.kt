/*
 * Prints the environment variables to paste into an IDE run configuration, pointing the
 * data-service and meta-store hosts at the Docker machine IP.
 */
package io.terminus.trantor.cli.command

import com.github.ajalt.clikt.core.CliktCommand
import io.terminus.trantor.cli.common.getDockerMachineIp
import io.terminus.trantor.cli.common.trantorCliConfig

class Env : CliktCommand(help = "获取运行所需环境变量") {
    override fun run() {
        val dockerHost = getDockerMachineIp()
        echo("复制以下内容至 Idea 的 Run configurations 中的 Environment :")
        // USER_MOCK and both ports take values from the CLI config's env map, falling back to
        // true, 8081 and 8082 when a key is absent.
        val envStr = """
            |
            |DISCOVERY_ENABLE_CONSUL=true
            |DUBBO_ENABLED=false
            |DS_PROJECT_ID=trantor
            |USER_MOCK=${trantorCliConfig.env["USER_MOCK"] ?: true}
            |ACL_MOCK=true
            |DS_HOST=${dockerHost}
            |DS_PORT=${trantorCliConfig.env["DS_PORT"] ?: 8081}
            |META_STORE_HOST=${dockerHost}
            |META_STORE_PORT=${trantorCliConfig.env["META_STORE_PORT"] ?: 8082}
            |REDIS_PORT=6380
            |REDIS_PASSWORD=password
            |""".trimMargin()
        echo(envStr)
    }
}
