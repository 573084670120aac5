/*
 * Keeps a USB serial link to the first serial device the prober finds and reconnects on its own.
 * start registers a receiver for permission, attach and detach broadcasts and begins a one-second
 * poll on the main thread that calls tryConnect until a port is open. tryConnect either asks for
 * USB permission or calls open, which sets up 115200 8N1 and starts a reader thread. The reader
 * passes raw bytes to feed, which splits them into lines, updates the status fields and forwards
 * lines to onLine. Write errors and reader errors post close to the main handler, and the next
 * poll reconnects.
 */
package kr.co.talnoria.rccar

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

/** ESP 보드와의 USB 시리얼 링크. 연결·끊김 자동 처리. */
class EspLink(
    private val ctx: Context,
    private val onLine: (String) -> Unit,
    private val onState: () -> Unit,
) {
    /**
     * The same action string is used in the filter and in the PendingIntent, so the permission
     * result comes back to this receiver.
     */
    private val ACTION_USB_PERMISSION = "kr.co.talnoria.rccar.USB_PERMISSION"
    private val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
    private var port: UsbSerialPort? = null
    private var io: SerialInputOutputManager? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds a partial line between reads until its newline arrives; only touched under
     * synchronized(rx).
     */
    private val rx = StringBuilder()
    private val writeLock = Any() // 여러 스레드에서 write가 호출될 수 있음

    // 보고용 상태(최근 펌웨어 응답에서 추출)
    @Volatile var led: String = "wait"; private set
    @Volatile var fw: String = ""; private set
    @Volatile var lastLine: String = ""; private set
    /**
     * Stays -1 until the first PONG arrives.
     */
    @Volatile var rttMs: Long = -1; private set
    @Volatile var lastOkAt: Long = 0; private set      // 펌웨어 OK 응답 수신 시각
    @Volatile var pingSentAt: Long = 0; private set
    /**
     * True only after open has set up the port fully, since port is assigned last.
     */
    val connected: Boolean get() = port != null
    private var permissionPending = false
    private var permissionDenied = false  // 권한 팝업을 거부해도 폴링이 무한 재요청하지 않도록

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            when (intent.action) {
                ACTION_USB_PERMISSION -> {
                    permissionPending = false
                    val dev: UsbDevice? = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE)
                    // A refusal or a missing device sets permissionDenied, so the poll stops
                    // showing the permission dialog again.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && dev != null) open(dev)
                    else permissionDenied = true
                }
                // Plugging a device in clears an earlier refusal, so the user is asked again.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> { permissionDenied = false; tryConnect() }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> close()
            }
        }
    }

    /**
     * Reschedules itself every 1000 ms; tryConnect returns at once while connected or while a
     * request is pending, so each tick costs little.
     */
    private val loop = object : Runnable {
        override fun run() { tryConnect(); handler.postDelayed(this, 1000) }
    }

    fun start() {
        val f = IntentFilter().apply {
            addAction(ACTION_USB_PERMISSION)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        }
        // API 34+는 수신기 등록 시 export 여부 플래그가 필요
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ctx.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED)
        else ctx.registerReceiver(receiver, f)
        // Runs the first connection attempt right away instead of waiting one second.
        handler.post(loop)
    }

    fun stop() {
        handler.removeCallbacks(loop)
        try { ctx.unregisterReceiver(receiver) } catch (_: Exception) {}
        // STOP is written before close so the firmware gets the halt command while the port is
        // still open; with no port, write does nothing.
        write("STOP"); close()
    }

    /** 거부로 막혀있던 권한을 다시 묻는다. */
    fun retryPermission() { permissionDenied = false; tryConnect() }

    private fun tryConnect() {
        if (port != null || permissionPending || permissionDenied) return
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usb)
        // Only the first driver is used; with no device this returns, and the next tick tries
        // again.
        val driver = drivers.firstOrNull() ?: return
        val dev = driver.device
        if (!usb.hasPermission(dev)) {
            permissionPending = true
            // On S and later the intent must be mutable so the system can add EXTRA_DEVICE and
            // EXTRA_PERMISSION_GRANTED; setPackage limits the broadcast to this app.
            val pi = PendingIntent.getBroadcast(
                ctx, 0, Intent(ACTION_USB_PERMISSION).setPackage(ctx.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            )
            usb.requestPermission(dev, pi)
            return
        }
        open(dev)
    }

    private fun open(dev: UsbDevice) {
        if (port != null) return
        // Probes the device again and uses only its first port; if the device is not recognized,
        // nothing opens.
        val p = UsbSerialProber.getDefaultProber().probeDevice(dev)?.ports?.get(0) ?: return
        // Any failure here closes the half-opened port and leaves port null, so a later poll can
        // retry.
        try {
            val conn = usb.openDevice(dev) ?: return
            p.open(conn)
            p.setParameters(BAUD, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            p.setDTR(true)
            p.setRTS(false)
        } catch (_: Exception) { try { p.close() } catch (_: Exception) {}; return }
        port = p
        io = SerialInputOutputManager(p, object : SerialInputOutputManager.Listener {
            override fun onNewData(data: ByteArray) { feed(String(data, Charsets.UTF_8)) }
            // Runs on the reader thread, so close is posted to the main thread.
            override fun onRunError(e: Exception) { handler.post { close() } }
        }).also { it.start() }
        handler.post { onState() }
        // The firmware's "VER x" reply fills fw through feed.
        write("VER") // 펌웨어 버전 요청
    }

    /**
     * Runs on the reader thread. Complete lines are taken out under the lock and handled after it
     * is released.
     */
    private fun feed(s: String) {
        val lines = ArrayList<String>()
        synchronized(rx) {
            rx.append(s)
            var i = rx.indexOf("\n")
            while (i >= 0) {
                // trim drops the CR of CRLF. For example, a buffer of "OK L1\r\nRE" yields "OK L1"
                // and keeps "RE".
                val line = rx.substring(0, i).trim(); rx.delete(0, i + 1)
                if (line.isNotEmpty()) lines.add(line)
                i = rx.indexOf("\n")
            }
        }
        for (line in lines) {
            // A PONG sets rttMs from the last ping() time and is not passed to onLine.
            lastLine = line
            // PONG은 RTT만 갱신하고 onLine으로 넘기지 않는다
            if (line == "PONG") { rttMs = SystemClock.elapsedRealtime() - pingSentAt; continue }
            when {
                // "OK STOP" and "OK L0 R0" mean idle; any other OK, such as "OK L50 R50", means
                // drive.
                line.startsWith("OK ") -> { lastOkAt = SystemClock.elapsedRealtime(); led = if (line == "OK STOP" || line == "OK L0 R0") "idle" else "drive" }
                line == "FAILSAFE" -> led = "fail"
                line.startsWith("READY") -> {
                    led = "wait"
                    // For example, "READY v1.2.3" sets fw to "1.2.3"; a READY line without a
                    // version leaves fw unchanged.
                    Regex("v([0-9.]+)").find(line)?.let { fw = it.groupValues[1] }
                }
                line.startsWith("VER ") -> fw = line.removePrefix("VER ").trim()
                line == "OTA START" -> led = "ota"
            }
            // onLine is called on the reader thread, not the main thread.
            onLine(line)
        }
    }

    fun write(line: String) {
        val p = port ?: return
        // The lock keeps lines from different threads from interleaving; the timeout is 200 ms.
        try { synchronized(writeLock) { p.write((line + "\n").toByteArray(), 200) } }
        catch (_: Exception) { handler.post { close() } }
    }

    /**
     * When pings overlap, the RTT is measured from the latest send.
     */
    fun ping() { pingSentAt = SystemClock.elapsedRealtime(); write("PING") }

    /**
     * Can be called more than once; onState fires only if a port was actually open.
     */
    private fun close() {
        try { io?.stop() } catch (_: Exception) {}; io = null
        try { port?.close() } catch (_: Exception) {}
        val was = port != null; port = null; led = "wait"
        if (was) onState()
    }

    companion object { private const val BAUD = 115200 }
}
