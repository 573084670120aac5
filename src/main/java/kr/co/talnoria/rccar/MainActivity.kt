/*
 * Runs the car screen. onCreate builds the ESP serial link, the sensors, the WebRTC session and
 * the signaling client, then a one-second tick pings the board, stops it when control messages go
 * quiet while driving, sends telemetry over the session's config channel and redraws. Signaling
 * messages start, feed and close the RTC session. Control messages from that session become L/R or
 * STOP lines for the ESP, and the ESP's replies go back over the control channel. Pairing posts a
 * six-digit code to the server's claim endpoint, saves the returned token and car data in Prefs
 * and restarts signaling; reset or an auth failure clears them.
 */
package kr.co.talnoria.rccar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.usb.UsbManager
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import java.io.InterruptedIOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/** 차량 화면 — 상태·점검 항목·등록·원격 세션을 묶는다. CarService 가 여는 화면. */
class MainActivity : Activity(), Signaling.Listener, RtcSession.Callback {
    /**
     * Assigned once in onCreate; reading any of these before that throws
     * UninitializedPropertyAccessException, and private set keeps other classes from replacing
     * them.
     */
    lateinit var prefs: Prefs; private set
    lateinit var esp: EspLink; private set
    lateinit var sensors: Sensors; private set
    lateinit var rtc: RtcSession; private set
    lateinit var signaling: Signaling; private set
    /**
     * One OkHttp client used by claim() and handed to the Signaling instance.
     */
    private val http = Signaling.client()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Timestamped log lines shown in logText, newest last, capped at 200 by log().
     */
    private val logLines = ArrayDeque<String>()
    /**
     * Last line sent to the ESP through espWrite, shown in the details box; empty until the first
     * write.
     */
    private var lastOut = ""
    // 마지막 'ctl' 메시지 시각(elapsedRealtime)
    private var lastCtlAt = 0L

    /**
     * Main-looper loop posted at the end of onCreate; it reschedules itself each second until
     * onDestroy removes all handler callbacks.
     */
    private val tick = object : Runnable {
        override fun run() {
            esp.ping()
            // Dead-man check: while the board reports drive and no control message came in the
            // last second, STOP is written. E.g. the last ctl at 5000 ms and now 6200 ms gives
            // 1200 > 1000, so STOP is sent and logged, and again on later ticks while led still
            // reads drive.
            if (esp.led == "drive" && SystemClock.elapsedRealtime() - lastCtlAt > 1000) {
                espWrite("STOP"); log(getString(R.string.log_ctrl_timeout))
            }
            // Telemetry is sent only while an RTC session is active.
            if (rtc.active) rtc.sendCfg(telemetry().toString())
            refresh()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        // The first lambda forwards each line EspLink hands back to the controller as {"esp":
        // line} on the control channel, posted to the main looper; the trailing lambda redraws
        // when EspLink calls it.
        esp = EspLink(this, { line -> handler.post { rtc.sendCtl(JSONObject().put("esp", line).toString()) } }) { refresh() }
        sensors = Sensors(this)
        rtc = RtcSession(this, this)
        signaling = Signaling(http, this)
        // Starting CarService may throw; the error is logged and setup continues.
        try { CarService.start(this) } catch (e: Exception) { log(getString(R.string.log_service_fail, e.message ?: "")) }
        val perms = mutableListOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        // Only missing permissions are requested; the answer arrives in
        // onRequestPermissionsResult.
        perms.filter { !granted(it) }.let { if (it.isNotEmpty()) requestPermissions(it.toTypedArray(), REQ_PERMS) }
        // Sensors start with whatever location permission exists now and are restarted once
        // permissions are answered.
        sensors.start(locationAllowed())
        esp.start()
        VideoRotation.updateFromDisplay(this)
        VideoRotation.extraDeg = prefs.camRot
        // The saved format must match W x H @ fps as a whole, e.g. 1280x720@30 gives width 1280,
        // height 720 and 30 fps; a string that does not match leaves RtcSession's own camera
        // settings.
        Regex("(\\d+)x(\\d+)@(\\d+)").matchEntire(prefs.camFormat)?.groupValues?.let {
            rtc.setCamera(prefs.camId, it[1].toInt(), it[2].toInt(), it[3].toInt())
        }
        // Signaling starts here only for a car that is already paired; otherwise claim() starts
        // it.
        if (prefs.registered) signaling.start(prefs.server, prefs.deviceToken)

        findViewById<View>(R.id.stopBtn).setOnClickListener { espWrite("STOP"); log(getString(R.string.log_stop_phone)) }
        findViewById<View>(R.id.homeBtn).setOnClickListener { homeDialog() }
        findViewById<View>(R.id.detailsBtn).setOnClickListener {
            val box = findViewById<View>(R.id.detailsBox)
            val show = box.visibility != View.VISIBLE
            box.visibility = if (show) View.VISIBLE else View.GONE
            text(R.id.detailsBtn, getString(if (show) R.string.details_hide else R.string.details_show))
        }
        // Tapping the ESP check row asks EspLink to retry USB permission.
        findViewById<View>(R.id.chkEsp).setOnClickListener { esp.retryPermission() }
        findViewById<View>(R.id.codeBtn).setOnClickListener { codeDialog() }
        findViewById<View>(R.id.scanBtn).setOnClickListener {
            // Opens an external barcode scanner by intent action; if none is installed, the
            // exception message is logged. The result comes back to onActivityResult under
            // REQ_SCAN.
            val i = Intent("com.google.zxing.client.android.SCAN").putExtra("PROMPT_MESSAGE", getString(R.string.scan_prompt))
            try { startActivityForResult(i, REQ_SCAN) } catch (e: ActivityNotFoundException) { log(e.message ?: "") }
        }
        findViewById<View>(R.id.resetBtn).setOnClickListener {
            AlertDialog.Builder(this, R.style.AppDialog).setTitle(R.string.reset_title).setMessage(R.string.reset_msg)
                .setPositiveButton(R.string.reset_ok) { _, _ -> unregister(); log(getString(R.string.log_reset_done)) }
                .setNegativeButton(R.string.dlg_cancel, null).show()
        }
        // The launching intent may itself be a USB attach; later ones arrive through onNewIntent.
        usbIntent(intent)
        handler.post(tick)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); usbIntent(intent) }

    private fun usbIntent(i: Intent?) {
        if (i?.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) log(getString(R.string.log_usb_allowed))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change can rotate the display, so the video rotation is recomputed.
        VideoRotation.updateFromDisplay(this)
    }

    /**
     * requestCode and grantResults are not checked; locationAllowed() reads the current permission
     * state instead.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // 위치 권한을 새로 받았으면 위치 수신을 다시 시작한다.
        sensors.stop(); sensors.start(locationAllowed())
        refresh()
    }

    override fun onDestroy() {
        // Clearing every handler callback first ends the tick and any posted work before the parts
        // they use are shut down.
        handler.removeCallbacksAndMessages(null)
        signaling.stop()
        rtc.close()
        esp.stop()
        sensors.stop()
        // CarService is stopped only when the activity is finishing, not when it is recreated for
        // a configuration change.
        if (isFinishing) CarService.stop(this)
        super.onDestroy()
    }

    private fun granted(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
    private fun locationAllowed() = granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Every command to the board goes through here so that lastOut stays current.
     */
    private fun espWrite(line: String) { esp.write(line); lastOut = line }

    private fun log(text: String) {
        // Calls from other threads, such as the OkHttp failure callback, are re-posted to the main
        // looper, because logLines and the views are touched only there.
        if (Looper.myLooper() != Looper.getMainLooper()) { handler.post { log(text) }; return }
        Log.i(TAG, text)
        logLines.addLast(SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + " " + text)
        // The oldest lines are dropped so that at most 200 remain.
        while (logLines.size > 200) logLines.removeFirst()
        text(R.id.logText, logLines.joinToString("\n"))
    }

    private fun text(id: Int, s: CharSequence) { findViewById<TextView>(id).text = s }

    /** 상태 상자·점검 항목·자세히 보기를 지금 상태로 다시 그린다. */
    fun refresh() {
        val reg = prefs.registered
        // The first matching condition picks the headline, in this order: not registered, server
        // down, no ESP, session still negotiating, control channel open, else idle. E.g. a
        // registered, connected car with no ESP shows the ESP message even during a session.
        val (title, sub) = when {
            !reg -> R.string.st_reg_title to R.string.st_reg_sub
            !signaling.connected -> R.string.st_server_title to R.string.st_server_sub
            !esp.connected -> R.string.st_esp_title to R.string.st_esp_sub
            rtc.active && !rtc.ctlOpen -> R.string.st_connecting_title to R.string.st_connecting_sub
            rtc.ctlOpen -> R.string.st_drive_title to R.string.st_drive_sub
            else -> R.string.st_idle_title to R.string.st_idle_sub
        }
        text(R.id.statusTitle, getString(title)); text(R.id.statusSub, getString(sub))
        val srv = getString(if (!reg) R.string.srv_not_reg else if (signaling.connected) R.string.srv_connected else R.string.srv_reconnecting)
        text(R.id.chkServer, getString(R.string.chk_server) + ": " + srv)
        // The firmware version is appended only once EspLink has reported one.
        text(R.id.chkEsp, if (!esp.connected) getString(R.string.esp_none)
            else getString(R.string.esp_usb_ok) + if (esp.fw.isEmpty()) "" else " · " + getString(R.string.esp_fw, esp.fw))
        text(R.id.chkCam, getString(R.string.chk_cam) + ": " + getString(if (granted(Manifest.permission.CAMERA)) R.string.cam_ok else R.string.cam_noperm))
        val loc = sensors.location
        // Coordinates are shown to five decimals and accuracy in whole metres; no permission and
        // no fix yet each get their own label.
        text(R.id.chkLoc, getString(R.string.chk_loc) + ": " + when {
            !locationAllowed() -> getString(R.string.loc_noperm)
            loc == null -> getString(R.string.loc_waiting)
            else -> String.format(Locale.US, "%.5f, %.5f ±%.0fm", loc.latitude, loc.longitude, loc.accuracy)
        })
        // Charging takes precedence over a battery-optimization exemption; with neither, the "no"
        // label is shown.
        val power = when {
            getSystemService(BatteryManager::class.java).isCharging -> R.string.power_charging
            getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName) -> R.string.power_exempt
            else -> R.string.power_no
        }
        text(R.id.chkPower, getString(R.string.chk_power) + ": " + getString(power))
        // The car name is shown only while registered, with a default label when it is empty.
        text(R.id.carName, if (!reg) getString(R.string.car_unregistered) else prefs.carName.ifEmpty { getString(R.string.car_default) })
        text(R.id.serverText, prefs.server.ifEmpty { getString(R.string.server_hint) })
        // The pairing box is visible only until the car is registered.
        findViewById<View>(R.id.pairBox).visibility = if (reg) View.GONE else View.VISIBLE
        val up = { b: Boolean -> getString(if (b) R.string.diag_up else R.string.diag_down) }
        text(R.id.stServer, getString(R.string.diag_server, up(signaling.connected)))
        text(R.id.stEsp, if (!esp.connected) getString(R.string.diag_esp_none)
            else getString(R.string.diag_esp, "fw ${esp.fw} · ${esp.led} · rtt ${esp.rttMs}ms"))
        text(R.id.stCtl, getString(R.string.diag_ctl, getString(when {
            rtc.ctlOpen -> R.string.diag_ctl_driving
            rtc.active -> R.string.diag_ctl_connecting
            else -> R.string.diag_none
        })))
        text(R.id.stData, getString(R.string.diag_data, up(rtc.ctlOpen)))
        text(R.id.stOut, getString(R.string.diag_out, lastOut.ifEmpty { getString(R.string.diag_none) }))
    }

    private fun homeDialog() {
        val home = packageManager.resolveActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY)
        val b = AlertDialog.Builder(this, R.style.AppDialog)
        // If HOME already resolves to this package, the dialog only confirms; otherwise it offers
        // to open the system home settings.
        if (home?.activityInfo?.packageName == packageName) {
            b.setTitle(R.string.home_title_is).setMessage(R.string.home_msg_is).setPositiveButton(android.R.string.ok, null)
        } else {
            b.setTitle(R.string.home_title_set).setMessage(R.string.home_msg_set)
                .setPositiveButton(R.string.home_open) { _, _ -> startActivity(Intent(Settings.ACTION_HOME_SETTINGS)) }
                .setNegativeButton(R.string.dlg_cancel, null)
        }
        b.show()
    }

    private fun codeDialog() {
        val server = EditText(this).apply { setHint(R.string.dlg_code_server_hint); setText(prefs.server); inputType = InputType.TYPE_TEXT_VARIATION_URI }
        val code = EditText(this).apply { setHint(R.string.dlg_code_hint); inputType = InputType.TYPE_CLASS_NUMBER }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(server); addView(code) }
        AlertDialog.Builder(this, R.style.AppDialog).setTitle(R.string.dlg_code_title).setMessage(R.string.dlg_code_msg).setView(box)
            .setPositiveButton(R.string.dlg_code_ok) { _, _ ->
                val c = code.text.toString().trim()
                // Exactly six digits after trimming are required; anything else is logged and
                // nothing is sent. E.g. "12345" is rejected, while " 123456 " goes to claim as
                // "123456".
                if (!Regex("\\d{6}").matches(c)) log(getString(R.string.log_code_six)) else claim(server.text.toString(), c)
            }
            .setNegativeButton(R.string.dlg_cancel, null).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for REQ_SCAN is handled; cancelled scans and other requests are
        // ignored.
        if (requestCode != REQ_SCAN || resultCode != RESULT_OK) return
        // The whole scanned text must be S/pair?code=NNNNNN: group 1 is the server and group 2 the
        // six digits. A five-digit code or a missing SCAN_RESULT logs the not-a-pairing-QR line
        // instead.
        val m = Regex("(.+)/pair\\?code=(\\d{6})").matchEntire(data?.getStringExtra("SCAN_RESULT")?.trim() ?: "")
        if (m == null) log(getString(R.string.log_not_pair_qr)) else claim(m.groupValues[1], m.groupValues[2])
    }

    /** 페어링 코드로 서버에 차량을 등록한다. 성공하면 토큰을 저장하고 시그널링을 시작한다. */
    private fun claim(serverText: String, code: String) {
        // This normalized address is what gets saved and passed to signaling on success.
        val server = Prefs.normalize(serverText)
        log(getString(R.string.log_claim_start, server))
        // Request.Builder.url throws IllegalArgumentException for a malformed URL; the error is
        // logged and no request is made.
        val req = try {
            Request.Builder().url("$server/api/claim")
                .post(JSONObject().put("code", code).toString().toRequestBody("application/json".toMediaType())).build()
        } catch (e: IllegalArgumentException) { log(getString(R.string.log_claim_fail, e.message ?: "")); return }
        // The call runs asynchronously on OkHttp threads; onFailure logs directly because log()
        // re-posts itself, and onResponse hands the status and body to claimed() on the main
        // looper.
        http.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // InterruptedIOException, which OkHttp raises on timeouts, gets the timeout
                // message; any other I/O error counts as unreachable.
                log(getString(if (e is InterruptedIOException) R.string.log_claim_timeout else R.string.log_claim_unreachable))
            }
            override fun onResponse(call: Call, response: Response) {
                // The body is read and the response closed on the callback thread, before
                // switching threads.
                val body = response.use { it.body.string() }
                handler.post { claimed(server, response.code, body) }
            }
        })
        log(getString(R.string.log_claim_sent))
    }

    private fun claimed(server: String, code: Int, body: String) {
        // Status 200 stores the pairing, 403 and 410 get their own messages, and any other status
        // is logged with its number.
        when (code) {
            200 -> {
                // A 200 body that is not JSON is logged as a failure and returns before anything
                // is saved or redrawn.
                val o = try { JSONObject(body) } catch (e: Exception) { log(getString(R.string.log_claim_fail, e.message ?: "")); return }
                val car = o.optJSONObject("car")
                prefs.server = server
                // Missing fields fall back through optString and optInt: no token gives an empty
                // string, and no car object gives an empty name and id 0.
                prefs.deviceToken = o.optString("token")
                prefs.carName = car?.optString("name") ?: ""
                prefs.carId = car?.optInt("id") ?: 0
                log(getString(R.string.log_claim_done, prefs.carName.ifEmpty { getString(R.string.car_default) }))
                // Signaling is stopped before it restarts, so the connection switches to the new
                // server and token.
                signaling.stop()
                signaling.start(prefs.server, prefs.deviceToken)
            }
            403 -> log(getString(R.string.log_claim_denied))
            410 -> log(getString(R.string.log_claim_expired))
            else -> log(getString(R.string.log_claim_fail, "HTTP $code"))
        }
        refresh()
    }

    /** 세션·시그널링을 멈추고 등록 정보를 지운다(서버 주소·카메라 설정은 남는다). */
    private fun unregister() {
        // The session is closed before signaling stops; after Prefs is cleared, refresh shows the
        // register prompt.
        rtc.close()
        signaling.stop()
        prefs.clearRegistration()
        refresh()
    }

    override fun onConnection(connected: Boolean) {
        log(getString(if (connected) R.string.log_server_up else R.string.log_server_down))
        refresh()
    }

    /**
     * A rejected token is handled like a reset, so the car must be claimed again.
     */
    override fun onAuthFailed() { log(getString(R.string.log_auth_failed)); unregister() }

    override fun onSignal(msg: JSONObject) {
        // The t field selects the action. leave writes STOP to the board before closing the
        // session, and unknown types only trigger the redraw below.
        when (msg.optString("t")) {
            "join" -> {
                log(getString(R.string.log_ctrl_joined))
                // Resetting lastCtlAt gives the new controller a fresh one-second window before
                // the tick's stop check can fire.
                lastCtlAt = SystemClock.elapsedRealtime()
                // The ICE server list defaults to empty when absent, and whether camera permission
                // is granted is passed along.
                rtc.start(msg.optJSONArray("ice") ?: JSONArray(), granted(Manifest.permission.CAMERA))
            }
            "leave" -> { log(getString(R.string.log_ctrl_left)); espWrite("STOP"); rtc.close() }
            "answer" -> rtc.onAnswer(msg.getString("sdp"))
            "candidate" -> rtc.onCandidate(msg.getJSONObject("candidate"))
        }
        refresh()
    }

    /**
     * Messages RTC session wants to signal are passed straight to Signaling.
     */
    override fun sendSignal(msg: JSONObject) = signaling.send(msg)

    override fun onState(state: String) {
        // States starting with UvcCapturer.OPENED are logged through usb_opened with the prefix
        // removed; any other state is logged as is.
        log(if (state.startsWith(UvcCapturer.OPENED)) getString(R.string.usb_opened, state.removePrefix(UvcCapturer.OPENED)) else state)
    }

    override fun onCtl(text: String) {
        // Text that is not JSON is dropped; parsing happens on the calling thread and the effect
        // runs on the main looper.
        val o = try { JSONObject(text) } catch (_: Exception) { return }
        handler.post {
            // Any valid control message refreshes the dead-man timestamp, even one with no known
            // fields.
            lastCtlAt = SystemClock.elapsedRealtime()
            // stop:true takes precedence over wheel values; otherwise both l and r must be
            // present, e.g. {"l":100,"r":-100} becomes the line L100 R-100. A message with only
            // one side changes nothing but the timestamp.
            if (o.optBoolean("stop")) espWrite("STOP")
            else if (o.has("l") && o.has("r")) espWrite("L${o.optInt("l")} R${o.optInt("r")}")
        }
    }

    override fun onCfg(text: String) {
        val o = try { JSONObject(text) } catch (_: Exception) { return }
        handler.post {
            // cams answers with the camera list, cam switches camera, rot sets the extra video
            // rotation; other values do nothing.
            when (o.optString("t")) {
                "cams" -> rtc.sendCfg(Cameras.list(this).put("t", "cams").toString())
                "cam" -> {
                    val id = o.optString("id")
                    // An omitted width, height or fps keeps the session's current value; an
                    // omitted id reads as an empty string.
                    val w = o.optInt("w", rtc.camW); val h = o.optInt("h", rtc.camH); val fps = o.optInt("fps", rtc.camFps)
                    val fmt = "${w}x${h}@$fps"
                    // RtcSession calls back with err null on success; the follow-up is posted to
                    // the main looper.
                    rtc.setCamera(id, w, h, fps) { err ->
                        handler.post {
                            // The requested id and format are saved before the outcome is checked,
                            // and the reply echoes the request with an error field only on
                            // failure.
                            prefs.camId = id; prefs.camFormat = fmt
                            log(if (err == null) getString(R.string.log_cam_switch, id, fmt) else getString(R.string.log_cam_switch_fail, err))
                            val r = JSONObject().put("t", "cam").put("id", id).put("w", w).put("h", h).put("fps", fps)
                            rtc.sendCfg((if (err == null) r else r.put("error", err)).toString())
                        }
                    }
                }
                "rot" -> {
                    val deg = o.optInt("deg")
                    // The angle applies at once and is saved so onCreate restores it; a missing
                    // deg reads as 0.
                    VideoRotation.extraDeg = deg; prefs.camRot = deg
                    log(getString(R.string.log_rot, deg))
                }
            }
        }
    }

    /** 매초 'cfg' 로 보내는 텔레메트리. */
    private fun telemetry(): JSONObject {
        val loc = sensors.location
        // Width and height come from rtc.actualSize() rather than from the requested camW and
        // camH.
        val (w, h) = rtc.actualSize()
        // Before the first fix the location values are null, and JSONObject.put with null removes
        // the key, so lat, lon and accuracy are left out.
        return JSONObject().put("t", "tel")
            .put("heading", sensors.heading).put("pitch", sensors.pitch).put("roll", sensors.roll)
            .put("lat", loc?.latitude).put("lon", loc?.longitude).put("accuracy", loc?.accuracy)
            .put("esp", JSONObject().put("connected", esp.connected).put("led", esp.led).put("fw", esp.fw)
                .put("rttMs", esp.rttMs).put("lastOkAt", esp.lastOkAt))
            .put("cam", JSONObject().put("id", rtc.camId).put("w", w).put("h", h).put("fps", rtc.camFps))
    }

    companion object {
        private const val TAG = "rccar"
        /**
         * Request codes that tell the permission answer apart from the scanner result.
         */
        private const val REQ_PERMS = 1
        private const val REQ_SCAN = 2
    }
}
