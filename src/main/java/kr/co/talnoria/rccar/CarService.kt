/*
 * Keeps the car app on standby as a foreground service, with an ongoing low-importance
 * notification and a partial wake lock held until the service is destroyed. The companion's start
 * and stop launch and end it. Each onStartCommand re-posts the notification and declares the
 * foreground types, but the wake lock is acquired only once per instance and is released in
 * onDestroy.
 */
package kr.co.talnoria.rccar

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
import android.os.PowerManager

/**
 * 차량 상시 대기 — 포그라운드 서비스 + WakeLock.
 *
 * 상시 알림을 띄워 포그라운드로 유지하고, CPU 를 PARTIAL_WAKE_LOCK 으로 붙잡아 둔다.
 */
class CarService : Service() {

    /**
     * Null until the first onStartCommand and again after onDestroy. The null check below relies
     * on this so that repeated start commands do not acquire a second lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // The channel is created only when absent, so repeated starts reuse the existing one.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW).apply {
                description = getString(R.string.notif_channel_desc)
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
        // Tapping the notification opens MainActivity, and SINGLE_TOP reuses that activity if it
        // is already on top.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_fg)
            .setContentTitle(getString(R.string.notif_title))
            .setContentText(getString(R.string.notif_text))
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // location + connectedDevice + camera
        val types = when {
            // On SDK 29 and above, the three foreground service types are combined with a bitwise
            // or.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            else -> 0
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIF_ID, n, types)
        else startForeground(NOTIF_ID, n)
        // PARTIAL_WAKE_LOCK: 화면이 꺼져도 CPU 유지 — onStartCommand 재진입 시 중복 획득 방지.
        if (wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "rccar:standby").also { it.acquire() }
        }
        // START_STICKY asks the system to recreate the service after it is killed. The system then
        // calls onStartCommand again, possibly with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // The isHeld check avoids releasing a lock that is no longer held, which would throw.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "car_standby"
        private const val NOTIF_ID = 1

        fun start(ctx: Context) {
            // startForegroundService requires the service to call startForeground shortly after
            // starting, and onStartCommand does this.
            ctx.startForegroundService(Intent(ctx, CarService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, CarService::class.java))
        }
    }
}
