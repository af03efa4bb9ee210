/*
 * Runs a textbook download as a foreground service and mirrors its progress in a notification.
 * start() packs a DownloadRequest into an intent, and onStartCommand unpacks it and hands it to
 * the application's download controller. If the controller accepts it, the service goes
 * foreground, collects the controller's current progress flow into notification updates, and runs
 * the download engine in a coroutine whose finally block tears everything down. cancel() sends a
 * second action that only asks the controller to cancel. progressJob and lastStartId are shared
 * between these paths.
 */
package com.example.ShiCe.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import com.example.ShiCe.MainActivity
import com.example.ShiCe.R
import com.example.ShiCe.ShiCeApplication
import com.example.ShiCe.download.DownloadProgress
import com.example.ShiCe.download.DownloadRequest
import com.example.ShiCe.download.DownloadStage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class DownloadService : Service() {
    /**
     * SupervisorJob keeps a failing child, such as the engine run, from cancelling its sibling
     * collector or the scope, so later starts can still launch.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the progress collector of the current task; it is cancelled before being replaced and
     * when the task ends.
     */
    private var progressJob: Job? = null
    // stopSelf stops the service only with the newest start id, so the running task's end uses it.
    @Volatile
    private var lastStartId = 0
    /**
     * Assumes the application object is a ShiCeApplication; any other class makes the cast throw.
     */
    private val app get() = application as ShiCeApplication

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts on CHANNEL_ID. Creating it again on
        // a later onCreate reuses the same id.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Recorded before any branch, so a cancel intent arriving mid-run also becomes the id the
        // running task stops with.
        lastStartId = startId
        when (intent?.action) {
            ACTION_START -> {
                // Any missing extra aborts here, and only this start id is released.
                val request = intent.toDownloadRequest() ?: run {
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                // The controller refuses a request while a task runs; that task's end stops the
                // service, since stopping with this newest start id now would end it too.
                if (!app.downloadController.start(request)) {
                    return START_NOT_STICKY
                }
                // The current value may still be null; notificationFor then shows the probing
                // stage.
                startAsForeground(app.downloadController.current.value)
                progressJob?.cancel()
                progressJob = serviceScope.launch {
                    // collectLatest drops an unfinished update when newer progress arrives, and
                    // null values post nothing.
                    app.downloadController.current.collectLatest { progress ->
                        if (progress != null) updateNotification(progress)
                    }
                }
                // The finally block runs whether the engine returns, throws or is cancelled. So
                // the progress collector stops, the notification is removed and the service stops
                // with the newest start id, a later cancel's included, in every case.
                serviceScope.launch {
                    try {
                        app.downloadEngine.run(request)
                    } finally {
                        progressJob?.cancel()
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf(lastStartId)
                    }
                }
            }

            ACTION_CANCEL -> app.downloadController.requestCancel()
        }
        // Not sticky, so after the process is killed the system does not restart the service with
        // a null intent.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        progressJob?.cancel()
        // Cancelling the scope also cancels the engine coroutine, so its finally block runs.
        serviceScope.cancel()
        super.onDestroy()
    }

    private fun startAsForeground(progress: DownloadProgress?) {
        val notification = notificationFor(progress)
        // The data sync type is passed from Android Q on; earlier releases get 0, meaning no type.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        } else {
            0
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    internal fun updateNotification(progress: DownloadProgress) {
        // Settings are read on every update, so turning notifications off stops further updates.
        // The notification posted by startAsForeground stays.
        val settings = app.settingsRepository.settings.value
        if (!settings.notificationsEnabled) return
        // Only active progress is posted here, so ended stages are not pushed through this method.
        if (progress.isActive) {
            NotificationManagerCompat.from(this)
                .notify(NOTIFICATION_ID, notificationFor(progress))
        }
    }

    private fun notificationFor(progress: DownloadProgress?): Notification {
        // Request codes 0 and 1 keep the two pending intents distinct, and FLAG_UPDATE_CURRENT
        // refreshes an existing one in place.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val cancelIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, DownloadService::class.java).setAction(ACTION_CANCEL),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Null progress, before the controller has published anything, is treated as probing.
        val stage = progress?.stage ?: DownloadStage.PROBING
        val title = when (stage) {
            DownloadStage.PROBING -> "正在探测教材页数"
            DownloadStage.DOWNLOADING -> progress?.title ?: "正在下载教材"
            DownloadStage.MERGING -> "正在合并 PDF"
            DownloadStage.COMPLETED -> "下载完成"
            DownloadStage.PARTIAL -> "下载完成，部分页面缺失"
            DownloadStage.FAILED -> "下载失败"
            DownloadStage.CANCELING -> "正在取消下载"
            DownloadStage.CANCELED -> "下载已取消"
            DownloadStage.IDLE -> "拾册"
        }
        val detail = when (stage) {
            // For example, 12 of 40 pages at a speed text of "1.2 MB/s" shows "12/40 页 · 1.2
            // MB/s". Missing values fall back to 0 and "--".
            DownloadStage.DOWNLOADING -> "${progress?.completedPages ?: 0}/${progress?.totalPages ?: 0} 页 · ${progress?.speedText ?: "--"}"
            DownloadStage.COMPLETED -> "PDF 已保存到 Downloads/拾册"
            DownloadStage.PARTIAL -> "缺失 ${progress?.missingPages?.size ?: 0} 页"
            DownloadStage.FAILED -> progress?.error.orEmpty().ifBlank { "请稍后重试" }
            else -> "请保持应用运行"
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(detail)
            .setContentIntent(openIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(progress?.isActive == true)
            .setProgress(100, ((progress?.progressFraction ?: 0f) * 100f).toInt(), progress?.totalPages == 0)
            .addAction(0, "取消", cancelIntent)
            .build()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "教材下载",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "显示教材 PDF 下载进度"
        }
        // Low importance shows the channel without sound.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Returns null if any of the five extras is absent.
     */
    private fun Intent.toDownloadRequest(): DownloadRequest? {
        val taskId = getStringExtra(EXTRA_TASK_ID) ?: return null
        val bookId = getStringExtra(EXTRA_BOOK_ID) ?: return null
        val title = getStringExtra(EXTRA_TITLE) ?: return null
        val timestamp = getStringExtra(EXTRA_TIMESTAMP) ?: return null
        val base = getStringExtra(EXTRA_BASE) ?: return null
        return DownloadRequest(
            taskId = taskId,
            bookId = bookId,
            title = title,
            timestamp = timestamp,
            base = base
        )
    }

    companion object {
        private const val ACTION_START = "com.example.ShiCe.action.START_DOWNLOAD"
        private const val ACTION_CANCEL = "com.example.ShiCe.action.CANCEL_DOWNLOAD"
        private const val CHANNEL_ID = "textbook_downloads"
        /**
         * The same id is used for startForeground and for every update, so each update replaces
         * the foreground notification.
         */
        private const val NOTIFICATION_ID = 17890
        private const val EXTRA_TASK_ID = "task_id"
        private const val EXTRA_BOOK_ID = "book_id"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_TIMESTAMP = "timestamp"
        private const val EXTRA_BASE = "base"

        fun start(context: Context, request: DownloadRequest) {
            context.startForegroundService(
                Intent(context, DownloadService::class.java)
                    .setAction(ACTION_START)
                    .putExtra(EXTRA_TASK_ID, request.taskId)
                    .putExtra(EXTRA_BOOK_ID, request.bookId)
                    .putExtra(EXTRA_TITLE, request.title)
                    .putExtra(EXTRA_TIMESTAMP, request.timestamp)
                    .putExtra(EXTRA_BASE, request.base)
            )
        }

        fun cancel(context: Context) {
            // A plain startService is used because the cancel action never calls startForeground.
            context.startService(
                Intent(context, DownloadService::class.java).setAction(ACTION_CANCEL)
            )
        }
    }
}
