/*
 * Runs as a started foreground service that holds a partial CPU wake lock and, on request, shows
 * or drives a floating Live2D window. onCreate acquires the wake lock by default and publishes the
 * instance through the weak serviceRef. Apart from the stop action and the emoji case, which
 * return early, each onStartCommand ends by rebuilding the notification and calling
 * startForeground with id 1. The notification's text and its single action follow cpuLockEnabled,
 * so every lock change re-posts it under that id. The action's PendingIntent sends
 * ACTION_ENABLE_CPU_LOCK or ACTION_DISABLE_CPU_LOCK back to this service. onBind returns null, so
 * the service is only started, never bound.
 */
package cc.obrolio

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.app.NotificationCompat
import cc.axyz.obrolio.security.DeviceConfig
import cc.axyz.obrolio.view.FloatingWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import live2d.EmojiRecorder
import live2d.Priority
import java.lang.ref.WeakReference

class RecorderService : Service() {

    /**
     * Set in onCreate, so buildNotification and the lock methods must not run before it.
     */
    lateinit var notificationManager: NotificationManager
    var wakeLock: PowerManager.WakeLock? = null
    /**
     * Mirrors wakeLock.isHeld after each acquire or release; buildNotification reads it to pick
     * the text and the action.
     */
    var cpuLockEnabled = false // CPU锁状态变量
    /**
     * Its shown flag decides whether a show request drives the model or builds a new window.
     */
    lateinit var floatingWindow: FloatingWindow
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    val scope = CoroutineScope(Dispatchers.Main)

    fun buildNotification(): Notification {
        // Notification channels exist only from API 26. createNotificationChannel with an existing
        // id only updates it, so repeating this on every rebuild creates no duplicates.
        if (Build.VERSION.SDK_INT >= 26) {
            androidx.core.graphics.a_2.w()
            val channel = androidx.media3.exoplayer.a_2.b()
            androidx.media3.exoplayer.a_2.A(channel)
            notificationManager.createNotificationChannel(channel)
        }

        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity; PendingIntents need an explicit mutability
        // flag from API 31.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 添加CPU锁控制Action
        val cpuIntentEnable = Intent(this, RecorderService::class.java).apply {
            action = "ACTION_ENABLE_CPU_LOCK" // 使能CPU锁
        }
        val cpuPendingIntentEnable = PendingIntent.getService(
            this, 0, cpuIntentEnable, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val cpuIntentDisable = Intent(this, RecorderService::class.java).apply {
            action = "ACTION_DISABLE_CPU_LOCK" // 取消使能CPU锁
        }
        val cpuPendingIntentDisable = PendingIntent.getService(
            this, 1, cpuIntentDisable, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // While the lock is held, the one action offers to release it; otherwise it offers to
        // acquire it.
        val builder = NotificationCompat.Builder(this, "obrolio_service_channel")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("小智AI正在运行")
            .setContentText(
                if (cpuLockEnabled)
                    "CPU锁已使能，设备将保持唤醒状态"
                else
                    "CPU锁已禁用，设备可能进入休眠状态"
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setWhen(System.currentTimeMillis())
            .addAction(
                if (cpuLockEnabled) {
                    NotificationCompat.Action.Builder(
                        null,
                        "取消CPU锁",
                        cpuPendingIntentDisable
                    ).build()
                } else {
                    NotificationCompat.Action.Builder(
                        null,
                        "使能CPU锁",
                        cpuPendingIntentEnable
                    ).build()
                }
            )

        return builder.build()
    }

    override fun onCreate() {
        super.onCreate()
        floatingWindow = FloatingWindow(this)
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // 初始化wakelock
        val powerManager = getSystemService(POWER_SERVICE) as PowerManager
        // A partial wake lock keeps the CPU running while the screen may turn off. It is acquired
        // without a timeout, so it stays held until releaseCpuLock.
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "MyApp:CpuLock"
        )
        // 默认情况下获取wakelock
        wakeLock?.acquire()
        // This is read back from isHeld, so the flag is false if no lock was created.
        cpuLockEnabled = wakeLock?.isHeld == true
        // The weak reference lets other code reach the running service without keeping it alive
        // after destruction.
        serviceRef = WeakReference(this)
    }

    override fun onDestroy() {
        // Cleared first so no caller reaches a service that is being torn down.
        serviceRef.clear()
        releaseCpuLock() // 释放CPU锁
        stopForeground(STOP_FOREGROUND_REMOVE)
        // releaseCpuLock just above may re-post notification 1, so it is cancelled explicitly.
        notificationManager.cancel(1)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, matches no branch and only re-posts the
        // notification.
        when (intent?.action) {
            "ACTION_START_FOREGROUND_SERVICE" -> {
                // 启动前台服务（由下方的startForeground处理）
            }

            "ACTION_STOP_FOREGROUND_SERVICE" -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                releaseCpuLock() // 停止服务时释放CPU锁
                // Returning here skips the startForeground at the end, so the stopping service is
                // not promoted again.
                return START_NOT_STICKY
            }

            "ACTION_ENABLE_CPU_LOCK" -> {
                // 使能CPU锁
                if (wakeLock?.isHeld == false) {
                    wakeLock?.acquire()
                    cpuLockEnabled = wakeLock?.isHeld == true
                    // 更新通知以反映最新状态
                    val updatedNotification = buildNotification()
                    notificationManager.notify(1, updatedNotification)
                }
            }

            "ACTION_DISABLE_CPU_LOCK" -> {
                // 取消使能CPU锁
                releaseCpuLock()
            }



            "ACTION_SHOW_FLOATING_WINDOW" -> {
                // With the window already shown, the request drives the first model instead. An
                // emoji extra shows that emoji and returns early; otherwise the Idle motion at
                // index number (default 2) is forced.
                if (floatingWindow.shown) {
                    intent!!.getStringExtra("emoji")?.let {
                        EmojiRecorder.getInstance().getModel(0).showEmoji(it)
                        return START_NOT_STICKY
                    }
                    val intExtra = intent.getIntExtra("number",2)
                    EmojiRecorder.getInstance().getModel(0).startMotion("Idle", intExtra, Priority.FORCE.priority, null, null)
                } else if (DeviceConfig.shizukuFlagP.get()) {
                    // MainActivity's stored window size is used for both the container and the
                    // overlay parameters.
                    val windowWidth = MainActivity.windowWidth
                    val windowHeight = MainActivity.windowHeight
                    with(floatingWindow) {
                        if (shown) return@with
                        // Without overlay permission addView would fail, so the user is told and
                        // nothing is added.
                        if (!Settings.canDrawOverlays(context)) {
                            Toast.makeText(context, "请先授予悬浮窗权限", Toast.LENGTH_SHORT)
                                .show()
                            return@with
                        }
                        windowManager = context.getSystemService(WINDOW_SERVICE) as WindowManager
                        container = FrameLayout(context)
                        //加载悬浮窗布局并获取控件引用
                        layout =
                            LayoutInflater.from(context).inflate(R.layout.layout_obrolio_floating_window,container) as FrameLayout
                        textView = layout?.findViewById(R.id.textMessage)
                        textView?.text = text
                        container!!.layoutParams = FrameLayout.LayoutParams(
                            windowWidth,
                            windowHeight
                        )

                        // Overlays must use TYPE_APPLICATION_OVERLAY from API 26; older releases
                        // use TYPE_PHONE.
                        val windowType =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            } else {
                                @Suppress("DEPRECATION")
                                WindowManager.LayoutParams.TYPE_PHONE
                            }
                        // The window neither takes focus nor captures touches outside it, so other
                        // apps keep input. It also keeps the screen on and may extend past the
                        // screen bounds.
                        layoutParams = WindowManager.LayoutParams(
                            windowWidth,
                            windowHeight,
                            windowType,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                            PixelFormat.TRANSLUCENT
                        )
                        // 设置悬浮窗位置
                        layoutParams.gravity = Gravity.START or Gravity.TOP
                        // The container has not been measured yet, so its measured size is 0. On a
                        // 1080-pixel-wide screen x starts at 540 until the posted center runs.
                        layoutParams.x =
                            (context.resources.displayMetrics.widthPixels - container!!.measuredWidth) / 2
                        layoutParams.y =
                            (context.resources.displayMetrics.heightPixels - container!!.measuredHeight) / 2

                        windowManager?.addView(container, layoutParams)
                        // Both the shared shownFlag and this instance's shown are set, so other
                        // code and later requests see the window as visible.
                        FloatingWindow.shownFlag.set(true)
                        shown = true
                        // It was hidden again here (post(::hide)), so it never stayed on screen; once
                        // laid out it is centred with its real size instead.
                        container!!.post(::center)
                    }
                }
            }

            "ACTION_HIDE_FLOATING_WINDOW" -> {
                floatingWindow.hide()
            }
        }

        val notification = buildNotification()
        // Called on every handled start command, this keeps the service in the foreground and
        // refreshes notification 1 with the current lock state.
        startForeground(1, notification)

        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent.
        return START_STICKY
    }

    /**
     * 释放CPU锁
     */
    fun releaseCpuLock() {
        // This does nothing when the lock is missing or already released, so the stop action and
        // onDestroy together release it only once.
        if (wakeLock?.isHeld == true) {
            wakeLock?.release()
            cpuLockEnabled = wakeLock?.isHeld == true
            // 更新通知以反映最新状态
            val updatedNotification = buildNotification()
            notificationManager.notify(1, updatedNotification)
        }
    }



    companion object {
        /**
         * Empty until onCreate and cleared in onDestroy, so get() returns null outside the
         * service's lifetime.
         */
        var serviceRef = WeakReference<RecorderService>(null)
    }
}
