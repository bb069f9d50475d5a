/*
 * Runs a foreground service that prepares two resource bundles while holding a partial wake lock
 * and a status notification. onStartCommand picks a bundle from the intent's "type" extra and
 * launches its setup in a main-thread coroutine, with at most one live job per bundle. The extract
 * methods unpack a tar file on the IO dispatcher and delete it on success, reporting through
 * showNotification, which also stores title and text under a lock for getNotificationState. Other
 * code reaches the running service through the weak instance reference, which onCreate sets and
 * onDestroy clears.
 */
package cc.axyz.obrolio.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.graphics.ChannelSetup
import androidx.media3.exoplayer.ForegroundServiceHelper
import cc.axyz.obrolio.utils.DownloadItem
import com.google.common.util.concurrent.jsonArrayToList
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class DownloadService : Service() {
    /**
     * The partial wake lock keeps the CPU on while work runs. It is created in onCreate, so the
     * lateinit field must not be read before that.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    private lateinit var notificationManager: NotificationManager
    /**
     * Built lazily on the first buildNotification and then reused, so every update edits the same
     * builder.
     */
    private var notificationBuilder: NotificationCompat.Builder? = null

    /**
     * Volatile so that a write from another thread is seen by isReady; onStartCommand resets it to
     * false before it starts a new hub job.
     */
    @Volatile
    var mcpHubReady = false

    var serverReady = false

    private var mcpHubJob: Job? = null
    private var serverJob: Job? = null

    /**
     * Guards notificationTitle and notificationText so that getNotificationState reads a matching
     * pair.
     */
    private val stateLock = Any()
    var notificationTitle = ""
        private set
    var notificationText = ""
        private set
    /**
     * Holds the last "type" extra seen by onStartCommand, or "mcpHub" when the intent carries
     * none.
     */
    var downloadType = ""
        private set

    override fun onCreate() {
        super.onCreate()
        instance = WeakReference(this)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "Download:CpuLock"
        )
        // One lock for the service, however many starts it gets: onDestroy releases it once.
        wakeLock.setReferenceCounted(false)

        // Notification channels exist only from API 26, so older versions skip this block.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelSetup.prepare()
            val channel = ForegroundServiceHelper.createChannel()
            ForegroundServiceHelper.configureChannel(channel)
            notificationManager.createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onDestroy() {
        // Clears the static reference first, so callers stop reaching a destroyed service.
        instance = WeakReference(null)
        if (wakeLock.isHeld) wakeLock.release()
        stopForeground(STOP_FOREGROUND_REMOVE)
        // Both ids are cancelled so that no download or completion notification outlives the
        // service.
        notificationManager.cancel(TYPE_DOWNLOAD)
        notificationManager.cancel(TYPE_COMPLETED)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start; after one hour the lock lapses unless a later start acquires it
        // again.
        wakeLock.acquire(60 * 60 * 1000L)
        // Goes foreground before any work starts, under the same id that showNotification later
        // replaces.
        startForeground(
            TYPE_DOWNLOAD,
            buildNotification("小智资源下载", "正在下载资源...", ongoing = true)
        )

        // A sticky restart delivers a null intent, which falls back to "mcpHub". An unknown type
        // starts no job but still leaves the service in the foreground.
        downloadType = intent?.getStringExtra("type") ?: "mcpHub"

        // A second start while the hub job is active is ignored, so the same bundle is never set
        // up twice at once; a finished or cancelled job allows a fresh one.
        if (downloadType == "mcpHub" && (mcpHubJob == null || !mcpHubJob!!.isActive)) {
            mcpHubReady = false
            mcpHubJob = CoroutineScope(Dispatchers.Main).launch {
                McpHubResourceSetup.run(this@DownloadService)
            }
        }

        if (downloadType == "obrolio-esp32-server" && (serverJob == null || !serverJob!!.isActive)) {
            serverReady = false
            serverJob = CoroutineScope(Dispatchers.Main).launch {
                InstallServerResources.run(this@DownloadService)
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }

    suspend fun extractMcpHub(): Boolean {
        val tarFile = File(filesDir, "proot/mcphub/mcphub-container.tar")
        val extractedDir = File(filesDir, "proot/mcphub/app")
        // Returns true without work when the tar is gone but the app directory exists. That is the
        // state a successful run leaves, since the tar is deleted on success.
        if (!tarFile.exists() && extractedDir.isDirectory) return true

        showNotification("正在解压", "正在解压: ${tarFile.name}")
        val buffer = StringBuilder()
        // Extraction runs on the IO dispatcher so the main thread is not blocked. A result of 0
        // means success, and buffer holds the text shown on failure.
        val result = withContext(Dispatchers.IO) {
            runMcpHubExtract(tarFile, buffer)
        }
        if (result == 0) {
            tarFile.delete()
            return true
        } else {
            showNotification("解压失败", "解压失败: ${tarFile.name}\n$buffer", ongoing = false)
            return false
        }
    }

    /**
     * Follows the same flow as extractMcpHub, for the server tar and its opt directory.
     */
    suspend fun extractServer(): Boolean {
        val tarFile = File(
            filesDir,
            "proot/obrolio-esp32-server/obrolio-esp32-server.tar"
        )
        val extractedDir = File(
            filesDir,
            "proot/obrolio-esp32-server/opt/obrolio-esp32-server"
        )
        if (!tarFile.exists() && extractedDir.isDirectory) return true
        showNotification("正在解压", "正在解压: ${tarFile.name}")
        val buffer = StringBuilder()
        val result = withContext(Dispatchers.IO) {
            runServerExtract(tarFile, buffer)
        }
        if (result == 0) {
            tarFile.delete()
            return true
        } else {
            // The failure notification is not ongoing, so it becomes auto-cancelable and shows the
            // collected output.
            showNotification("解压失败", "解压失败: ${tarFile.name}\n$buffer", ongoing = false)
            return false
        }
    }

    // Stores the current state and updates the download notification
    fun showNotification(title: String, text: String, ongoing: Boolean = true) {
        synchronized(stateLock) {
            notificationTitle = title
            notificationText = text
        }
        val notification = buildNotification(title, text, ongoing)
        notificationManager.notify(TYPE_DOWNLOAD, notification)
    }

    /**
     * Reads the list that saveDownloadItems wrote to fileName plus ".cache" in filesDir; a missing
     * file gives an empty list.
     */
    fun loadDownloadItems(fileName: String): List<DownloadItem> {
        val cacheFile = File(filesDir, fileName + ".cache")
        if (!cacheFile.exists()) return emptyList()

        // Malformed JSON, or a missing url, urls, fileName or type key, throws JSONException; md5
        // and description default to empty strings.
        val jsonArray = JSONArray(cacheFile.readText())
        return mutableListOf<DownloadItem>().apply {
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                add(
                    DownloadItem(
                        url = obj.getString("url"),
                        urls = obj.getJSONArray("urls").jsonArrayToList(),
                        fileName = obj.getString("fileName"),
                        type = obj.getJSONArray("type").jsonArrayToList(),
                        md5 = obj.optString("md5", ""),
                        description = obj.optString("description", "")
                    )
                )
            }
        }
    }

    /**
     * Mirrors loadDownloadItems with the same keys and overwrites the whole cache file on each
     * call.
     */
    fun saveDownloadItems(fileName: String, items: List<DownloadItem>) {
        val cacheFile = File(filesDir, fileName + ".cache")
        val jsonArray = JSONArray().also {
            for (item in items) {
                it.put(JSONObject().apply {
                    put("url", item.url)
                    put("urls", JSONArray(item.urls))
                    put("fileName", item.fileName)
                    put("type", JSONArray(item.type))
                    put("md5", item.md5)
                    put("description", item.description)
                })
            }
        }
        cacheFile.writeText(jsonArray.toString())
    }

    fun buildNotification(
        title: String,
        text: String,
        ongoing: Boolean
    ): Notification {
        // The builder's base settings are fixed on first use; later calls change only the fields
        // set below.
        if (notificationBuilder == null) {
            notificationBuilder = NotificationCompat.Builder(this, "obrolio_download_channel")
                .setSmallIcon(cc.obrolio.R.drawable.ic_notification)
                .setPriority(Notification.PRIORITY_MAX)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
        }
        // setOnlyAlertOnce stops the sound from repeating on each update. Auto-cancel is the
        // inverse of ongoing, so only non-ongoing states are dismissed by a tap.
        return notificationBuilder!!
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setOnlyAlertOnce(true)
            .setContentTitle(title)
            .setContentText(text)
            .setWhen(System.currentTimeMillis())
            .build()
    }

    /**
     * synchronized returns the block's value, so both strings come from the same update.
     */
    fun getNotificationState(): Pair<String, String> = synchronized(stateLock) {
        Pair(notificationTitle, notificationText)
    }

    /**
     * True while either job is active, and false before the first start.
     */
    val isDownloading: Boolean get() = mcpHubJob?.isActive == true || serverJob?.isActive == true

    /**
     * Needs both flags; each starts false and is reset when its job is relaunched.
     */
    val isReady: Boolean get() = mcpHubReady && serverReady

    companion object {
        /**
         * TYPE_DOWNLOAD is the foreground and progress notification id, and onDestroy cancels both
         * ids.
         */
        private const val TYPE_DOWNLOAD = 2
        private const val TYPE_COMPLETED = 3

        /**
         * Weak, so this static holder does not keep a destroyed service in memory; get() returns
         * null before onCreate and after onDestroy.
         */
        var instance: WeakReference<DownloadService?> = WeakReference(null)
    }
}
