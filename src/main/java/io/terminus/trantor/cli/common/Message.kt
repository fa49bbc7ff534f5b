/*
 * Holds the user-facing Chinese strings that the CLI prints for the outcomes of upgrades,
 * downloads, base-runtime pull, start and stop, container health checks and cleanup.
 */
package io.terminus.trantor.cli.common

const val UPGRADE_FAIL = "升级失败, 清稍后再试, 如持续出现, 请联系 Trantor 技术支持"
const val DOWNLOAD_UPGRADE_FAIL = "下载更新文件失败, 清稍后再试, 如持续出现, 请联系 Trantor 技术支持"

// Trantor Manage
const val BASE_RUNTIME_PULLING = "正在拉取 Trantor 基础环境镜像...."
const val BASE_RUNTIME_PULL_FAIL = "拉取 Trantor 基础环境镜像失败"
const val BASE_RUNTIME_UP_SUCCESS = "启动 Trantor 基础环境成功，可使用 trantor env 获取本地模块所需环境变量"
const val BASE_RUNTIME_UP_FAIL = "启动 Trantor 基础环境失败, 复制或截图下方信息咨询 Trantor 支持"
const val BASE_RUNTIME_DOWN_EMPTY = "Trantor 基础环境没有启动, 无需停止"
const val BASE_RUNTIME_DOWN_SUCCESS = "停止 Trantor 基础环境成功"
const val BASE_RUNTIME_DOWN_FAIL = "停止 Trantor 基础环境失败, 复制或截图下方信息咨询 Trantor 支持"
/**
 * The 5s polling interval appears only in this text and sets no timer here.
 */
const val BASE_RUNTIME_CHECK_HEALTH_START = "开始检测容器健康，轮询5s一次"
const val BASE_RUNTIME_INIT_EMPTY = "Trantor 容器初始化中"
const val BASE_RUNTIME_INIT_FAIL = "Trantor 容器初始化失败"
const val CLEAN_FAIL = "清除失败"
const val CLEAN_SUCCESS = "清除成功"
