package com.bratenia.update

/** What the update description offers: the version and where its APK is. */
data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
)
