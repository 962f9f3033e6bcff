package com.bratenia.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.bratenia.BuildConfig
import com.bratenia.R
import com.bratenia.data.AppThemeMode
import com.bratenia.data.RecognitionSensitivity
import com.bratenia.data.StorageStrategy
import java.util.Locale

/** The Settings tab and its detail pages. */
@Composable
internal fun SettingsScreen(
    state: SleepUiState,
    modifier: Modifier,
    onKeepRawAudio: (Boolean) -> Unit,
    onStorageLimit: (Int) -> Unit,
    onStorageStrategy: (StorageStrategy) -> Unit,
    onRecognitionSensitivity: (RecognitionSensitivity) -> Unit,
    onThemeMode: (AppThemeMode) -> Unit,
    onCleanupSelected: () -> Unit,
    onClearAudio: () -> Unit,
    onRequestMicrophone: () -> Unit,
    onRequestNotifications: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onOpenBatterySettings: () -> Unit,
    onRefreshSystemChecks: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onInstallUpdate: (String) -> Unit,
    onDismissUpdateMessage: () -> Unit,
) {
    var page by rememberSaveable { mutableStateOf<SettingsDetailPage?>(null) }
    var confirmClear by rememberSaveable { mutableStateOf(false) }
    var showQrCode by rememberSaveable { mutableStateOf(false) }
    var confirmSaveQr by rememberSaveable { mutableStateOf(false) }
    val settings = state.settings
    // Each page opens at its top.
    val listState = remember(page) { LazyListState() }
    LazyColumn(modifier, state = listState, contentPadding = ScreenPadding, verticalArrangement = ItemSpacing) {
        val detail = page
        if (detail != null) {
            item { TextButton(onClick = { page = null }, content = textButtonBackToSettings) }
            when (detail) {
                SettingsDetailPage.PERMISSIONS -> permissionsPage(
                    state.systemCheckState, onRequestMicrophone, onRequestNotifications, onOpenAppSettings,
                    onOpenBatterySettings, onRefreshSystemChecks
                )
                SettingsDetailPage.STORAGE -> storagePage(
                    state, onKeepRawAudio, onStorageLimit, onStorageStrategy, onCleanupSelected
                ) { confirmClear = true }
                SettingsDetailPage.UPDATE -> updatePage(state.updateState, onCheckForUpdates, onDownloadUpdate, onInstallUpdate)
                SettingsDetailPage.PRIVACY -> cardItem {
                    Text("隐私说明", style = MaterialTheme.typography.titleMedium)
                    Text("录音、事件片段、采样点和睡眠报告只保存在本机的应用目录中，不会上传到任何服务器。")
                    Text("只有在你选择保留原始音频时，才会保存整夜的完整录音；清理录音后文件即被删除。")
                    Text("麦克风只在记录睡眠时使用；检查更新只会读取更新信息。")
                }
            }
        } else {
            item(content = headerSettings)
            item(content = sectionTitleTheme)
            cardItem {
                listOf(AppThemeMode.SYSTEM to "跟随系统", AppThemeMode.LIGHT to "浅色", AppThemeMode.DARK to "深色")
                    .forEach { (mode, label) -> RadioRow(label, settings.themeMode == mode) { onThemeMode(mode) } }
            }
            item(content = sectionTitleStatus)
            cardItem {
                val checks = state.systemCheckState
                val ready = checks.microphoneGranted && checks.notificationGranted && checks.batteryOptimizationIgnored
                LabeledAction(if (ready) "麦克风、通知与后台运行均已就绪" else "有需要处理的权限或设置") {
                    TextButton(onClick = { page = SettingsDetailPage.PERMISSIONS }, content = textButtonDetails)
                }
            }
            item(content = sectionTitleRecording)
            cardItem {
                LabeledAction("保留原始音频：${if (settings.keepRawAudio) "开" else "关"} · ${storageLine(state)}") {
                    TextButton(onClick = { page = SettingsDetailPage.STORAGE }, content = textButtonManage)
                }
            }
            item(content = sectionTitleRecognition)
            cardItem {
                listOf(
                    RecognitionSensitivity.LOW to "低：只记录明显的声音",
                    RecognitionSensitivity.MEDIUM to "中：推荐",
                    RecognitionSensitivity.HIGH to "高：记录更轻的声音",
                ).forEach { (sensitivity, label) ->
                    RadioRow(label, settings.recognitionSensitivity == sensitivity) { onRecognitionSensitivity(sensitivity) }
                }
            }
            item(content = sectionTitleData)
            cardItem { OutlinedButton(onClick = { confirmClear = true }, content = outlinedButtonClearRecordings) }
            item(content = sectionTitleOther)
            cardItem {
                LabeledAction("检查更新 · 当前版本 ${BuildConfig.VERSION_NAME}") {
                    TextButton(onClick = { page = SettingsDetailPage.UPDATE }, content = textButtonView)
                }
                LabeledAction("隐私说明") {
                    TextButton(onClick = { page = SettingsDetailPage.PRIVACY }, content = textButtonEnter)
                }
                OutlinedButton(onClick = { showQrCode = true }, content = outlinedButtonSupportAuthor)
            }
        }
    }
    if (confirmClear) {
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            title = textClearAllQuestion,
            text = textClearDescription,
            confirmButton = {
                TextButton(onClick = { confirmClear = false; onClearAudio() }, content = textButtonConfirmClear)
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }, content = textButtonCancel) }
        )
    }
    if (showQrCode) {
        AlertDialog(
            onDismissRequest = { showQrCode = false },
            title = { Text("支付宝打赏") },
            text = {
                Image(painterResource(R.drawable.alipay_reward_qr), contentDescription = "支付宝打赏二维码", Modifier.size(200.dp))
            },
            confirmButton = { TextButton(onClick = { confirmSaveQr = true }, content = textButtonSave) },
            dismissButton = { TextButton(onClick = { showQrCode = false }, content = textButtonClose) }
        )
    }
    if (confirmSaveQr) {
        val context = LocalContext.current
        AlertDialog(
            onDismissRequest = { confirmSaveQr = false },
            title = textSaveQrCode,
            text = textSaveQrDescription,
            confirmButton = {
                TextButton(onClick = {
                    confirmSaveQr = false
                    val saved = saveRewardQrToGallery(context)
                    Toast.makeText(context, if (saved) "已保存到相册" else "保存失败，请稍后重试", Toast.LENGTH_SHORT).show()
                }, content = textButtonSave)
            },
            dismissButton = { TextButton(onClick = { confirmSaveQr = false }, content = textButtonCancelDialog) }
        )
    }
    state.updateState.let { update ->
        val message = update.errorMessage ?: update.message
        if (page == SettingsDetailPage.UPDATE && message != null) {
            AlertDialog(
                onDismissRequest = onDismissUpdateMessage,
                text = { Text(message) },
                confirmButton = { TextButton(onClick = onDismissUpdateMessage, content = textButtonGotItDialog) }
            )
        }
    }
}

private fun LazyListScope.permissionsPage(
    checks: SystemCheckState,
    onRequestMicrophone: () -> Unit,
    onRequestNotifications: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onOpenBatterySettings: () -> Unit,
    onRefreshSystemChecks: () -> Unit,
) {
    cardItem {
        Text("状态检查", style = MaterialTheme.typography.titleMedium)
        LabeledAction("麦克风权限：${onOff(checks.microphoneGranted, "已授权", "未授权")}") {
            TextButton(onClick = onRequestMicrophone) { Text("请求麦克风") }
        }
        LabeledAction("通知权限：${onOff(checks.notificationGranted, "已授权", "未授权")}") {
            TextButton(onClick = onRequestNotifications) { Text("请求通知") }
        }
        LabeledAction("电池优化：${onOff(checks.batteryOptimizationIgnored, "已忽略", "可能中断录音")}") {
            TextButton(onClick = onOpenBatterySettings) { Text("电池设置") }
        }
        Row {
            TextButton(onClick = onOpenAppSettings) { Text("应用设置") }
            TextButton(onClick = onRefreshSystemChecks) { Text("重新检查") }
        }
    }
}

private fun LazyListScope.storagePage(
    state: SleepUiState,
    onKeepRawAudio: (Boolean) -> Unit,
    onStorageLimit: (Int) -> Unit,
    onStorageStrategy: (StorageStrategy) -> Unit,
    onCleanupSelected: () -> Unit,
    onClearAll: () -> Unit,
) {
    val settings = state.settings
    cardItem {
        LabeledAction("保留整夜原始音频") { Switch(checked = settings.keepRawAudio, onCheckedChange = onKeepRawAudio) }
        Text("存储上限")
        ChoiceRow(STORAGE_LIMITS_MB.map { it to if (it >= 1024) "${it / 1024} GB" else "$it MB" }, settings.storageLimitMb, onStorageLimit)
        Text("空间不足时")
        RadioRow("提醒我先清理", settings.storageStrategy == StorageStrategy.REQUIRE_CLEANUP) {
            onStorageStrategy(StorageStrategy.REQUIRE_CLEANUP)
        }
        RadioRow("自动删除最早的音频", settings.storageStrategy == StorageStrategy.AUTO_DELETE_OLDEST) {
            onStorageStrategy(StorageStrategy.AUTO_DELETE_OLDEST)
        }
    }
    cardItem {
        val status = state.audioStorageStatus
        Text("存储状态", style = MaterialTheme.typography.titleMedium)
        Text(storageLine(state))
        Text(String.format(Locale.getDefault(), "设备可用空间 %.1f%%", status.freePercent))
        if (status.needsCleanup) Text("存储空间需要清理", color = MaterialTheme.colorScheme.error)
        OutlinedButton(onClick = onCleanupSelected, content = outlinedButtonClearFull)
        OutlinedButton(onClick = onClearAll, content = outlinedButtonClearAll)
    }
}

private fun LazyListScope.updatePage(
    update: UpdateState,
    onCheckForUpdates: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onInstallUpdate: (String) -> Unit,
) {
    cardItem {
        Text("当前版本 ${BuildConfig.VERSION_NAME}", style = MaterialTheme.typography.titleMedium)
        if (!update.endpointConfigured) Text("当前构建未配置更新地址")
        Button(onClick = onCheckForUpdates, enabled = !update.checking && !update.downloading) {
            Text(if (update.checking) "正在检查…" else "检查更新")
        }
        update.latestInfo?.let { info ->
            Text("新版本 ${info.versionName}")
            Button(onClick = onDownloadUpdate, enabled = !update.downloading, content = buttonDownload)
        }
        if (update.downloading) Text("正在下载…")
        update.downloadedApkPath?.let { path -> Button(onClick = { onInstallUpdate(path) }, content = buttonInstall) }
    }
}

@Composable
private fun LabeledAction(label: String, action: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        action()
    }
}

private fun onOff(value: Boolean, on: String, off: String) = if (value) on else off

private fun storageLine(state: SleepUiState): String {
    val status = state.audioStorageStatus
    return String.format(
        Locale.getDefault(), "已用 %.1f MB / %d MB，剩余 %.0f%%",
        status.usedBytes / MEGABYTE, status.limitBytes / (1024L * 1024L), status.appBudgetFreePercent
    )
}

/** Writes the reward QR image into the gallery (Pictures/BrateNia) through MediaStore. */
private fun saveRewardQrToGallery(context: Context): Boolean = runCatching {
    val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.alipay_reward_qr)
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "bratenia_reward_qr.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/BrateNia")
    }
    val resolver = context.contentResolver
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } ?: false
}.getOrDefault(false)

private val STORAGE_LIMITS_MB = listOf(200, 500, 1024, 2048)
private const val MEGABYTE = 1024f * 1024f
