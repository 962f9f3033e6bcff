/*
 * Fetches a JSON update description, compares its versionCode with the running build's, and
 * downloads the named APK into an "updates" folder under the cache. Both calls switch to the IO
 * dispatcher. HTTP-status, JSON and network failures come back as Failed results with a message
 * instead of exceptions. The address is read on every call, so a property set between calls
 * applies to the next one.
 */
package com.bratenia.update

import android.content.Context
import com.bratenia.BuildConfig
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads the update description (JSON: versionCode, versionName, apkUrl) at the build's update
 * address and downloads the APK it names into the cache folder that FileProvider exposes.
 */
class AppUpdateManager(context: Context) {
    /**
     * The application context is kept, so the manager never holds the activity that created it.
     */
    private val appContext = context.applicationContext

    /** The system property [URL_PROPERTY], where it is set, points the check at another host. */
    private val updateUrl: String
        get() = System.getProperty(URL_PROPERTY) ?: BuildConfig.UPDATE_CHECK_URL

    val endpointConfigured: Boolean
        get() = updateUrl.isNotBlank()

    suspend fun checkForUpdate(): UpdateCheckResult = withContext(Dispatchers.IO) {
        val url = updateUrl
        // A blank address returns NotConfigured before any network access.
        if (url.isBlank()) return@withContext UpdateCheckResult.NotConfigured
        // HttpStatusException extends IOException, so its catch must stay ahead of the IOException
        // one, or every bad status would read as no network.
        try {
            val json = JSONObject(open(url).inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
            // apkUrl is resolved against the description's own address, so a relative name lands
            // beside the JSON file while an absolute URL stays as given.
            val info = UpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                apkUrl = URL(URL(url), json.getString("apkUrl")).toString(),
            )
            // Strictly greater: an equal versionCode counts as no update.
            if (info.versionCode > BuildConfig.VERSION_CODE) {
                UpdateCheckResult.UpdateAvailable(info)
            } else {
                UpdateCheckResult.NoUpdate
            }
        } catch (e: HttpStatusException) {
            UpdateCheckResult.Failed("检查更新失败：服务器返回 ${e.status}")
        } catch (e: JSONException) {
            UpdateCheckResult.Failed("检查更新失败：更新信息格式错误")
        } catch (e: IOException) {
            UpdateCheckResult.Failed("检查更新失败：网络不可用")
        }
    }

    suspend fun downloadUpdate(info: UpdateInfo): UpdateDownloadResult = withContext(Dispatchers.IO) {
        // Named by versionCode, so downloading the same version again overwrites the earlier file.
        val apkFile = File(appContext.cacheDir, "$UPDATE_DIR/bratenia-${info.versionCode}.apk")
        try {
            apkFile.parentFile?.mkdirs()
            open(info.apkUrl).inputStream.use { input ->
                apkFile.outputStream().use { output -> input.copyTo(output) }
            }
            UpdateDownloadResult.Success(apkFile)
        } catch (e: HttpStatusException) {
            // Removes a partly written file so no truncated APK is left behind.
            apkFile.delete()
            UpdateDownloadResult.Failed("下载更新失败：服务器返回 ${e.status}")
        } catch (e: IOException) {
            apkFile.delete()
            UpdateDownloadResult.Failed("下载更新失败：网络不可用")
        }
    }

    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        // Reading responseCode sends the request; any status outside 2xx disconnects and throws.
        val status = connection.responseCode
        if (status !in 200..299) {
            connection.disconnect()
            throw HttpStatusException(status)
        }
        return connection
    }

    private class HttpStatusException(val status: Int) : IOException("HTTP $status")

    companion object {
        const val URL_PROPERTY = "bratenia.update.url"

        /** The folder under the cache that res/xml/update_file_paths shares. */
        private const val UPDATE_DIR = "updates"
        /**
         * Applies to both connecting and each read.
         */
        private const val TIMEOUT_MS = 15_000
    }
}
