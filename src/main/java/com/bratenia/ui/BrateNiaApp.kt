package com.bratenia.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.bratenia.R
import com.bratenia.data.AppThemeMode
import com.bratenia.data.AudioEventType
import com.bratenia.data.AudioSegment
import com.bratenia.data.RecognitionSensitivity
import com.bratenia.data.SleepRecord
import com.bratenia.data.StorageStrategy

/**
 * The app's screens: the Record, Sleep (report) and Settings tabs under a bottom bar, in the theme
 * that the settings choose.
 */
@Composable
fun BrateNiaApp(
    state: SleepUiState,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onTabSelected: (MainTab) -> Unit,
    onSleepViewModeSelected: (SleepViewMode) -> Unit,
    onDateSelected: (String) -> Unit,
    onRecordSelected: (String?) -> Unit,
    onCalendarPrevious: () -> Unit,
    onCalendarNext: () -> Unit,
    onRefresh: () -> Unit,
    onKeepRawAudio: (Boolean) -> Unit,
    onStorageLimit: (Int) -> Unit,
    onStorageStrategy: (StorageStrategy) -> Unit,
    onRecognitionSensitivity: (RecognitionSensitivity) -> Unit,
    onThemeMode: (AppThemeMode) -> Unit,
    onDeleteRecord: (String) -> Unit,
    onDeleteSegment: (String, String) -> Unit,
    onPlayPauseSegment: (AudioSegment) -> Unit,
    onPlayPauseRawRecord: (SleepRecord) -> Unit,
    onSeek: (Float) -> Unit,
    onFilterChanged: (AudioEventType?) -> Unit,
    onCleanupSelected: () -> Unit,
    onClearAudio: () -> Unit,
    onDismissNotice: () -> Unit,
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
    BrateNiaTheme(state.settings.themeMode) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    MainTab.entries.forEach { tab ->
                        NavigationBarItem(
                            selected = state.selectedTab == tab,
                            onClick = { onTabSelected(tab) },
                            icon = { Icon(tab.icon(), contentDescription = null) },
                            label = { Text(tab.label()) }
                        )
                    }
                }
            }
        ) { padding ->
            val modifier = Modifier.fillMaxSize().padding(padding)
            when (state.selectedTab) {
                MainTab.Record -> RecordScreen(state, modifier, onStart, onStop, onRefresh, onDismissNotice)
                MainTab.Sleep -> SleepScreen(
                    state, modifier, onSleepViewModeSelected, onDateSelected, onRecordSelected, onCalendarPrevious,
                    onCalendarNext, onDeleteRecord, onDeleteSegment, onPlayPauseSegment, onPlayPauseRawRecord, onSeek,
                    onFilterChanged
                )
                MainTab.Settings -> SettingsScreen(
                    state, modifier, onKeepRawAudio, onStorageLimit, onStorageStrategy, onRecognitionSensitivity,
                    onThemeMode, onCleanupSelected, onClearAudio, onRequestMicrophone, onRequestNotifications,
                    onOpenAppSettings, onOpenBatterySettings, onRefreshSystemChecks, onCheckForUpdates, onDownloadUpdate,
                    onInstallUpdate, onDismissUpdateMessage
                )
            }
        }
    }
}

@Composable
private fun BrateNiaTheme(themeMode: AppThemeMode, content: @Composable () -> Unit) {
    val dark = when (themeMode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    val primary = colorResource(R.color.colorPrimary)
    val accent = colorResource(R.color.colorAccent)
    val colors = if (dark) {
        darkColorScheme(primary = colorResource(R.color.colorSleepLight), secondary = accent, tertiary = colorResource(R.color.colorSleepREM))
    } else {
        lightColorScheme(
            primary = primary,
            primaryContainer = colorResource(R.color.iconBackground),
            secondary = accent,
            tertiary = colorResource(R.color.colorSleepDeep),
            background = colorResource(R.color.colorBackground),
            surface = colorResource(R.color.colorBackground),
            onBackground = colorResource(R.color.colorTextPrimary),
            onSurface = colorResource(R.color.colorTextPrimary),
            onSurfaceVariant = colorResource(R.color.colorTextSecondary),
        )
    }
    MaterialTheme(colorScheme = colors, content = content)
}

private fun MainTab.label(): String = when (this) {
    MainTab.Record -> "记录"
    MainTab.Sleep -> "报告"
    MainTab.Settings -> "设置"
}

private fun MainTab.icon() = when (this) {
    MainTab.Record -> Icons.Filled.Home
    MainTab.Sleep -> Icons.Filled.DateRange
    MainTab.Settings -> Icons.Filled.Settings
}

/** The padding every tab's list uses. */
internal val ScreenPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)

internal val ItemSpacing = Arrangement.spacedBy(8.dp)

/** A card around one block of a screen. */
internal fun LazyListScope.cardItem(content: @Composable () -> Unit) {
    item {
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = ItemSpacing) { content() }
        }
    }
}

/** A row of choices of which one is selected; it wraps where the screen is narrow. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> ChoiceRow(options: List<Pair<T, String>>, selected: T?, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = ItemSpacing) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label) })
        }
    }
}

/** A radio button with its label, for choices listed under each other. */
@Composable
internal fun RadioRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, role = Role.RadioButton, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}
