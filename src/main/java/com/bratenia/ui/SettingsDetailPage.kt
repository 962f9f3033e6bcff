package com.bratenia.ui

/**
 * 设置 Tab 内的可下钻分区（权限、存储、更新、隐私）。
 */
internal enum class SettingsDetailPage {
    /**
     * Reordering these constants changes their ordinals and their order in entries.
     */
    PERMISSIONS,

    STORAGE,

    UPDATE,

    PRIVACY,
}
