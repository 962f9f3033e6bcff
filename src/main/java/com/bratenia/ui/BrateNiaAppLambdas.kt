/*
 * Holds composable lambdas, each stored once in a top-level val, that draw fixed Chinese labels
 * for the app's headers, settings section titles, buttons and dialogs. The receiver type shows
 * where each one fits: RowScope lambdas match Material3 button content slots, LazyItemScope
 * lambdas match LazyColumn item content, and plain () -> Unit lambdas match dialog title and text
 * slots. Call sites pass these values in place of inline lambdas.
 */
package com.bratenia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Passes a title and a subtitle to Header: record, and start before sleep, long-press to stop
 * after waking.
 */
internal val headerRecord: @Composable (LazyItemScope.() -> Unit) = { Header("记录", "睡前开始，醒后长按停止") }

/**
 * textButtonGotItDialog is a separate val with the same label, so editing one leaves the other
 * unchanged.
 */
internal val textButtonGotIt: @Composable (RowScope.() -> Unit) = { Text("知道了") }

internal val buttonStartRecording: @Composable (RowScope.() -> Unit) = { Text("开始记录") }

internal val headerReport: @Composable (LazyItemScope.() -> Unit) = { Header("报告", "日/月报告和声音事件") }

internal val textButtonPreviousMonth: @Composable (RowScope.() -> Unit) = { Text("上月") }

internal val textButtonNextMonth: @Composable (RowScope.() -> Unit) = { Text("下月") }

/**
 * outlinedButtonDeleteDetail is a separate val with the same text, so each delete button can be
 * relabeled on its own.
 */
internal val outlinedButtonDelete: @Composable (RowScope.() -> Unit) = { Text("删除") }

internal val outlinedButtonDeleteDetail: @Composable (RowScope.() -> Unit) = { Text("删除") }

internal val headerSettings: @Composable (LazyItemScope.() -> Unit) = { Header("设置", "录音、权限与本地数据管理") }

/**
 * Each section title wraps SettingsSectionTitle in LazyItemScope so it can be passed straight to a
 * list item.
 */
internal val sectionTitleTheme: @Composable (LazyItemScope.() -> Unit) = {
    SettingsSectionTitle("主题设置")
}

internal val sectionTitleStatus: @Composable (LazyItemScope.() -> Unit) = {
    SettingsSectionTitle("状态检查")
}

internal val sectionTitleRecording: @Composable (LazyItemScope.() -> Unit) = {
    SettingsSectionTitle("录音设置")
}

internal val sectionTitleRecognition: @Composable (LazyItemScope.() -> Unit) = {
    SettingsSectionTitle("识别设置")
}

internal val sectionTitleData: @Composable (LazyItemScope.() -> Unit) = {
    SettingsSectionTitle("数据")
}

internal val sectionTitleOther: @Composable (LazyItemScope.() -> Unit) = {
    SettingsSectionTitle("其它")
}

internal val textButtonBackToSettings: @Composable (RowScope.() -> Unit) = { Text("返回设置") }

internal val outlinedButtonSupportAuthor: @Composable (RowScope.() -> Unit) = { Text("支持作者") }

internal val outlinedButtonClearRecordings: @Composable (RowScope.() -> Unit) = { Text("清理录音") }

/**
 * Takes its color from the theme's error color, so it follows light and dark schemes and marks the
 * action as destructive.
 */
internal val textButtonConfirmClear: @Composable (RowScope.() -> Unit) = {
    Text("确认清理", color = MaterialTheme.colorScheme.error)
}

internal val textButtonCancel: @Composable (RowScope.() -> Unit) = { Text("取消") }

internal val textClearAllQuestion: @Composable () -> Unit = { Text("清理全部录音？") }

/**
 * States that full recordings and event clips are deleted while report records are kept, and that
 * this can't be undone.
 */
internal val textClearDescription: @Composable () -> Unit = {
    Text("将删除所有完整录音和事件录音片段，报告记录仍会保留。此操作无法撤销。")
}

internal val outlinedButtonClearFull: @Composable (RowScope.() -> Unit) = { Text("清理全部完整录音") }

internal val outlinedButtonClearAll: @Composable (RowScope.() -> Unit) = { Text("清理全部录音") }

internal val textButtonEnter: @Composable (RowScope.() -> Unit) = { Text("进入") }

internal val textButtonView: @Composable (RowScope.() -> Unit) = { Text("查看") }

internal val textButtonSave: @Composable (RowScope.() -> Unit) = { Text("保存") }

/**
 * Has the same text as textButtonCancel but is kept as a separate value.
 */
internal val textButtonCancelDialog: @Composable (RowScope.() -> Unit) = { Text("取消") }

internal val textSaveQrCode: @Composable () -> Unit = { Text("保存二维码") }

internal val textSaveQrDescription: @Composable () -> Unit = { Text("将支付宝打赏二维码保存到相册，方便用支付宝扫码。") }

internal val textButtonClose: @Composable (RowScope.() -> Unit) = { Text("关闭") }

internal val textButtonGotItDialog: @Composable (RowScope.() -> Unit) = { Text("知道了") }

internal val buttonInstall: @Composable (RowScope.() -> Unit) = { Text("安装") }

internal val buttonDownload: @Composable (RowScope.() -> Unit) = { Text("下载") }

internal val textButtonManage: @Composable (RowScope.() -> Unit) = { Text("管理") }

internal val textButtonDetails: @Composable (RowScope.() -> Unit) = { Text("详情") }
