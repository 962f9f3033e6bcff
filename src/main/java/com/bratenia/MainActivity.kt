/*
 * Hosts the Compose UI and turns its start, stop, settings and update actions into permission
 * requests, system settings screens and intents to SleepRecordingService, while every other UI
 * action goes straight to the view model. A start request runs as a chain: microphone permission,
 * then notification permission on Android 13 and later, then a busy-state and storage check, then
 * a START intent to the foreground service. Each permission callback continues that chain only
 * when the start path set its pending flag beforehand. The view model owns all UI state; the
 * activity reads it to guard start and stop, and pushes a fresh permission and battery snapshot
 * into it after every permission result and on each resume.
 */
package com.bratenia

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import com.bratenia.audio.SleepRecordingService
import com.bratenia.ui.MainTab
import com.bratenia.ui.BrateNiaApp
import com.bratenia.ui.BrateNiaViewModel
import com.bratenia.ui.SystemCheckState
import java.io.File

class MainActivity : ComponentActivity() {
    private val viewModel: BrateNiaViewModel by viewModels()

    // Set when a permission request should continue into starting a recording.
    private var startAfterAudioPermission = false
    private var startAfterNotificationPermission = false

    /**
     * Reads and clears the pending flag before acting, so one grant continues at most one start,
     * and a request made from the settings screen (flag false) only refreshes the checks.
     */
    private val audioPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val shouldStart = startAfterAudioPermission
            startAfterAudioPermission = false
            Log.i(TAG, "Microphone permission result granted=$granted shouldStart=$shouldStart")
            when {
                // A grant continues into the notification step rather than starting directly, so
                // that check is never skipped on the first run.
                granted && shouldStart -> requestNotificationPermissionThenStart()
                !granted && shouldStart -> Toast.makeText(
                    this,
                    getString(R.string.permission_required),
                    Toast.LENGTH_LONG
                ).show()

                else -> Unit
            }
            // Runs for every result, including denials and settings-screen requests, so the system
            // check panel matches the real permission state.
            refreshSystemChecks()
        }

    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The grant result is not read here: a pending start goes ahead whether or not the
            // user allowed notifications.
            val shouldStart = startAfterNotificationPermission
            startAfterNotificationPermission = false
            Log.i(TAG, "Notification permission result shouldStart=$shouldStart")
            if (shouldStart) {
                startRecording()
            }
            refreshSystemChecks()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureSystemBars()
        setContent {
            val state = viewModel.uiState
            // Back is intercepted only away from the Record tab; on the Record tab the default
            // back behaviour applies.
            BackHandler(enabled = state.selectedTab != MainTab.Record) {
                viewModel.goBack()
            }
            BrateNiaApp(
                state = state,
                onStart = ::ensurePermissionsAndStart,
                onStop = ::stopRecording,
                onTabSelected = viewModel::selectTab,
                onSleepViewModeSelected = viewModel::selectSleepViewMode,
                onDateSelected = viewModel::selectDate,
                onRecordSelected = viewModel::selectRecord,
                onCalendarPrevious = viewModel::showPreviousMonth,
                onCalendarNext = viewModel::showNextMonth,
                onRefresh = viewModel::refreshActiveRecording,
                onKeepRawAudio = viewModel::setKeepRawAudio,
                onStorageLimit = viewModel::setStorageLimitMb,
                onStorageStrategy = viewModel::setStorageStrategy,
                onRecognitionSensitivity = viewModel::setRecognitionSensitivity,
                onThemeMode = viewModel::setThemeMode,
                onDeleteRecord = viewModel::deleteAudio,
                onDeleteSegment = viewModel::deleteSegment,
                onPlayPauseSegment = viewModel::togglePlayback,
                onPlayPauseRawRecord = viewModel::toggleRawAudioPlayback,
                onSeek = viewModel::seekPlayback,
                onFilterChanged = viewModel::setSegmentFilter,
                onCleanupSelected = viewModel::clearRawAudio,
                onClearAudio = viewModel::clearAllAudio,
                onDismissNotice = viewModel::dismissRecordingNotice,
                onRequestMicrophone = ::requestMicrophonePermissionFromSettings,
                onRequestNotifications = ::requestNotificationPermissionFromSettings,
                onOpenAppSettings = ::openAppSettings,
                onOpenBatterySettings = ::openBatterySettings,
                onRefreshSystemChecks = ::refreshSystemChecks,
                onCheckForUpdates = viewModel::checkForUpdates,
                onDownloadUpdate = viewModel::downloadUpdate,
                onInstallUpdate = ::installDownloadedUpdate,
                onDismissUpdateMessage = viewModel::dismissUpdateMessage
            )
        }
    }

    /**
     * Re-applies bar styling and re-reads state and permissions, since the user may come back from
     * a settings screen opened below with changed permissions or battery exemption.
     */
    override fun onResume() {
        super.onResume()
        configureSystemBars()
        viewModel.refresh()
        refreshSystemChecks()
    }

    private fun configureSystemBars() {
        // Light status bar icons need API 23 and light navigation bar icons need API 26; below
        // those levels the bar gets the solid fallback colour instead of a transparent or white
        // one.
        val lightStatusBars = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        val lightNavigationBars = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        window.statusBarColor = if (lightStatusBars) Color.TRANSPARENT else SYSTEM_BAR_FALLBACK_COLOR
        window.navigationBarColor = if (lightNavigationBars) Color.WHITE else SYSTEM_BAR_FALLBACK_COLOR
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = lightStatusBars
            isAppearanceLightNavigationBars = lightNavigationBars
        }
    }

    private fun ensurePermissionsAndStart() {
        Log.i(
            TAG,
            "Start requested from UI activeId=${viewModel.uiState.activeRecordingId} " +
                "activeStart=${viewModel.uiState.activeRecordingStart} " +
                "starting=${viewModel.uiState.isRecordingStarting} " +
                "stopping=${viewModel.uiState.isRecordingStopping}"
        )
        // Without the microphone grant the start is parked in the flag and resumed by the
        // permission callback; this method returns without starting.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.i(TAG, "Requesting microphone permission before recording")
            startAfterAudioPermission = true
            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        requestNotificationPermissionThenStart()
    }

    private fun requestNotificationPermissionThenStart() {
        // Below API 33 notifications need no runtime permission, so the request is skipped and
        // recording starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.i(TAG, "Requesting notification permission before recording")
            startAfterNotificationPermission = true
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        startRecording()
    }

    private fun requestMicrophonePermissionFromSettings() {
        // Clearing the flag makes the callback treat this as a permission-only request that never
        // starts recording.
        startAfterAudioPermission = false
        audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    private fun requestNotificationPermissionFromSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startAfterNotificationPermission = false
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Before API 33 there is no runtime notification permission to request, so the system
            // notification settings are opened instead.
            openNotificationSettings()
        }
    }

    private fun startRecording() {
        // Refuses to start while a recording is active, starting or stopping, so repeated taps
        // cannot launch the service twice.
        if (viewModel.uiState.activeRecordingStart != null ||
            viewModel.uiState.isRecordingStarting ||
            viewModel.uiState.isRecordingStopping
        ) {
            Log.w(
                TAG,
                "Start ignored because recording state is busy: " +
                    "activeId=${viewModel.uiState.activeRecordingId} " +
                    "activeStart=${viewModel.uiState.activeRecordingStart} " +
                    "starting=${viewModel.uiState.isRecordingStarting} " +
                    "stopping=${viewModel.uiState.isRecordingStopping}"
            )
            return
        }
        // The storage check may delete old audio files first; deletedCount and deletedBytes report
        // what it removed, and canRecord decides whether recording may begin.
        val storageCheck = viewModel.prepareStorageForRecording()
        Log.i(
            TAG,
            "Storage precheck canRecord=${storageCheck.canRecord} deleted=${storageCheck.deletedCount} " +
                "deletedBytes=${storageCheck.deletedBytes} used=${storageCheck.status.usedBytes} " +
                "limit=${storageCheck.status.limitBytes} needsCleanup=${storageCheck.status.needsCleanup}"
        )
        if (!storageCheck.canRecord) {
            Log.w(TAG, "Start blocked by storage policy: ${storageCheck.message}")
            Toast.makeText(
                this,
                storageCheck.message ?: "请先清理录音文件后再开始",
                Toast.LENGTH_LONG
            ).show()
            // Moves the user to the Settings tab after a blocked start.
            viewModel.selectTab(MainTab.Settings)
            return
        }
        if (storageCheck.deletedCount > 0) {
            Toast.makeText(
                this,
                "已自动清理 ${storageCheck.deletedCount} 个旧音频文件",
                Toast.LENGTH_SHORT
            ).show()
        }
        // Marked as starting before the intent is sent, so a second tap during dispatch hits the
        // busy guard above.
        viewModel.markRecordingStarting()
        // Any exception while dispatching is caught, and the starting mark is then rolled back
        // through markRecordingStartFailed with the same message the toast shows.
        runCatching {
            ContextCompat.startForegroundService(
                this,
                Intent(this, SleepRecordingService::class.java)
                    .setAction("com.bratenia.action.START")
            )
            Log.i(TAG, "Foreground recording service start dispatched")
        }.onFailure { throwable ->
            Log.e(TAG, "Failed to dispatch foreground recording service start", throwable)
            viewModel.markRecordingStartFailed("录音服务启动失败，请稍后重试。")
            Toast.makeText(this, "录音服务启动失败，请稍后重试。", Toast.LENGTH_LONG).show()
        }
    }

    private fun stopRecording() {
        val state = viewModel.uiState
        Log.i(
            TAG,
            "Stop requested from UI activeId=${state.activeRecordingId} " +
                "activeStart=${state.activeRecordingStart} " +
                "starting=${state.isRecordingStarting} " +
                "stopping=${state.isRecordingStopping}"
        )
        // Needs both an id and a start time, so a recording that is still only starting cannot be
        // stopped from here; in that case the view model re-reads the active recording to resync
        // instead.
        if (state.activeRecordingId == null ||
            state.activeRecordingStart == null ||
            state.isRecordingStopping
        ) {
            Log.w(TAG, "Stop ignored because active recording is unavailable or already stopping")
            viewModel.refreshActiveRecording()
            return
        }
        val stopIntent = Intent(this, SleepRecordingService::class.java)
            .setAction("com.bratenia.action.STOP")
        // STOP goes through a plain startService call; the stopping mark follows, so the guard
        // above ignores any repeated stop taps.
        startService(stopIntent)
        Log.i(TAG, "Recording stop command dispatched id=${state.activeRecordingId}")
        viewModel.markRecordingStopping()
    }

    private fun refreshSystemChecks() {
        viewModel.updateSystemCheckState(readSystemCheckState())
    }

    /**
     * Builds a snapshot where checks that do not exist on older Android count as passed:
     * notifications below API 33 and battery optimization below API 23.
     */
    private fun readSystemCheckState(): SystemCheckState {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        return SystemCheckState(
            microphoneGranted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED,
            notificationGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED,
            batteryOptimizationIgnored = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                powerManager.isIgnoringBatteryOptimizations(packageName)
        )
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
    }

    private fun openNotificationSettings() {
        // API 26 and later can open the app's own notification page; older versions fall back to
        // the app details screen.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                Settings.EXTRA_APP_PACKAGE,
                packageName
            )
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", packageName, null)
            }
        }
        startActivity(intent)
    }

    private fun openBatterySettings() {
        val preferredIntent =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            } else {
                Intent(Settings.ACTION_SETTINGS)
            }
        // If the device has no screen for the preferred action, the general settings screen is
        // opened instead.
        try {
            startActivity(preferredIntent)
        } catch (_: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun installDownloadedUpdate(apkPath: String) {
        val apkFile = File(apkPath)
        // The path comes from an earlier download; a missing file is reported rather than passed
        // to the installer.
        if (!apkFile.exists()) {
            Toast.makeText(this, "更新包不存在，请重新下载", Toast.LENGTH_LONG).show()
            return
        }
        // On API 26 and later, installing APKs needs a per-app permission; without it the user is
        // sent to grant it and must trigger the install again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            Toast.makeText(this, "请允许本应用安装更新包后再继续", Toast.LENGTH_LONG).show()
            val settingsIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")
            )
            try {
                startActivity(settingsIntent)
            } catch (_: ActivityNotFoundException) {
                openAppSettings()
            }
            return
        }
        // The authority must match a FileProvider declared as "$packageName.fileprovider"; the
        // read grant lets the system installer open the content URI.
        val apkUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
        val installIntent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(apkUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            startActivity(installIntent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "未找到可用的系统安装器", Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "BrateNiaMain"
        /**
         * Solid teal used behind bars whose light-icon mode is unavailable on the running API
         * level.
         */
        private val SYSTEM_BAR_FALLBACK_COLOR = Color.rgb(15, 118, 110)
    }
}
