/*
 * Runs MainActivity end to end under Robolectric against the CarServer stub and the Rig hardware.
 * The tests cover pairing by code and by QR, the screen buttons, reset and revoked tokens, a
 * driving session with the ESP board, server drops and switching to the USB camera. Each test
 * starts from a reset Rig with camera and fine-location permission, a back camera and an attached
 * ESP, and waits for the board's firmware; teardown destroys the activity and closes the server.
 * Waits pass a condition to Rig.run, so a test moves on as soon as the expected state appears.
 */
package kr.co.talnoria.rccar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.hoho.android.usbserial.driver.EspBoard
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.webrtc.VideoSource
import stub.server.CarServer

/** The jobs through MainActivity, as the app joins the parts, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val server = CarServer()
    private lateinit var ac: ActivityController<MainActivity>
    private val a get() = ac.get()
    private val board get() = EspBoard.of(Rig.esp)

    @Before fun start() {
        Rig.reset()
        shadowOf(Rig.ctx as android.app.Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        Rig.backCamera()
        Rig.attach(Rig.esp)
        ac = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Waits up to a second for the firmware version, so later status checks start with the ESP
        // known.
        Rig.run(1000) { a.esp.fw.isNotEmpty() }
    }

    @After fun stop() { a.finish(); ac.pause().stop().destroy(); server.close() }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * True if the on-screen log contains the string resource formatted with the same arguments.
     */
    private fun logged(id: Int, vararg args: Any) = text(R.id.logText).contains(a.getString(id, *args))
    /**
     * Pairs with a fresh code and waits up to 3 s for signaling to connect.
     */
    private fun claim(code: String = server.newCode()) { Rig.enterCode(a, server.url, code); Rig.run(3000) { a.signaling.connected } }
    /**
     * Waits up to 3 s for the controller's side of the session to open.
     */
    private fun join() { server.controller.join(); Rig.run(3000) { server.controller.open } }

    @Test fun claimFromCodeButtonConnectsSignaling() {
        assertEquals(a.getString(R.string.st_reg_title), text(R.id.statusTitle))
        claim()
        // 1100 ms covers at least one tick, so refresh has run with the connected state.
        Rig.run(1100)
        assertTrue(a.prefs.registered && a.prefs.deviceToken in server.tokens)
        assertEquals(server.url to "car-1", a.prefs.server to a.prefs.carName)
        assertEquals(a.getString(R.string.chk_server) + ": " + a.getString(R.string.srv_connected), text(R.id.chkServer))
        assertEquals(a.getString(R.string.st_idle_title), text(R.id.statusTitle))
        assertEquals(View.GONE, a.findViewById<View>(R.id.pairBox).visibility)
    }

    @Test fun screenStartsTheServiceAndItsButtonsWork() {
        // CarService.start from onCreate shows up as the next started service on the application's
        // shadow.
        assertEquals(CarService::class.java.name, shadowOf(Rig.ctx as android.app.Application).nextStartedService.component?.className)
        a.findViewById<View>(R.id.stopBtn).performClick()
        Rig.run(200)
        assertTrue("STOP" in board.received && logged(R.string.log_stop_phone))
        a.findViewById<View>(R.id.detailsBtn).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.detailsBox).visibility)
        assertEquals(a.getString(R.string.details_hide), text(R.id.detailsBtn))
        a.findViewById<View>(R.id.homeBtn).performClick()
        // The assertion expects the branch where HOME resolves to this package.
        assertEquals(a.getString(R.string.home_title_is), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test fun failedClaimsLogWhyAndLeaveTheCarUnregistered() {
        Rig.enterCode(a, server.url, "12345")
        // Five digits are rejected before any request, so the claim-start line never appears.
        assertTrue(logged(R.string.log_code_six) && !logged(R.string.log_claim_start, server.url))
        // "000000" is expected to produce the denied line (403) and newCode(0) the expired line
        // (410).
        for ((code, line) in listOf("000000" to R.string.log_claim_denied, server.newCode(0) to R.string.log_claim_expired)) {
            Rig.enterCode(a, server.url, code); Rig.run(3000) { logged(line) }
            assertTrue(logged(line))
        }
        // Port 1 on loopback is expected to refuse the connection, which gives the unreachable
        // line.
        Rig.enterCode(a, "http://127.0.0.1:1", "123456"); Rig.run(3000) { logged(R.string.log_claim_unreachable) }
        assertTrue(logged(R.string.log_claim_unreachable))
        a.findViewById<View>(R.id.scanBtn).performClick()
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", asked.intent.action)
        // A QR carrying only five digits fails the pairing pattern.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "${server.url}/pair?code=12345"))
        assertTrue(logged(R.string.log_not_pair_qr))
        assertFalse(a.prefs.registered)
    }

    @Test fun resetAndAuthFailureClearTheTokenButKeepServerAndCamera() {
        claim()
        // A camera id is set so the test can check that it survives both reset and auth failure.
        a.prefs.camId = "0"
        a.findViewById<View>(R.id.resetBtn).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Rig.run(100)
        assertTrue(logged(R.string.log_reset_done) && !a.prefs.registered && !a.signaling.connected)
        assertEquals(server.url to "0", a.prefs.server to a.prefs.camId)
        claim()
        // After its token is revoked, the app is expected to hit onAuthFailed and unregister
        // within 5 s.
        server.revoke(a.prefs.deviceToken)
        Rig.run(5000) { logged(R.string.log_auth_failed) }
        assertTrue(logged(R.string.log_auth_failed) && !a.prefs.registered)
        assertEquals(server.url to "0", a.prefs.server to a.prefs.camId)
    }

    @Test fun sessionDrivesTheEspAndSendsItsLinesAndTelemetryBack() {
        claim(); join()
        Rig.run(1100)
        assertEquals(a.getString(R.string.st_drive_title), text(R.id.statusTitle))
        server.controller.ctl("""{"l":100,"r":-100}""")
        Rig.run(500) { """ctl {"esp":"OK L100 R-100"}""" in server.controller.received }
        assertTrue("L100 R-100" in board.received && """ctl {"esp":"OK L100 R-100"}""" in server.controller.received)
        // The latest telemetry cfg message is parsed to check the ESP fields it carries.
        val tel = JSONObject(server.controller.received.last { it.startsWith("cfg {\"t\":\"tel\"") }.removePrefix("cfg "))
        assertEquals("1.0.3", tel.getJSONObject("esp").getString("fw"))
        assertTrue(tel.getJSONObject("esp").getBoolean("connected"))
        // With no further ctl messages while the board is in drive, the one-second dead-man check
        // is expected to fire.
        Rig.run(2500) { logged(R.string.log_ctrl_timeout) }
        assertTrue(logged(R.string.log_ctrl_timeout) && "STOP" in board.received)
        server.controller.leave(); Rig.run(500)
        assertTrue(logged(R.string.log_ctrl_left) && !a.rtc.active)
        // Apart from pings, the last command the board received is a STOP.
        assertEquals("STOP", board.received.last { it != "PING" })
        // After the ESP is unplugged, the next tick's refresh shows the no-ESP headline.
        Rig.detach(Rig.esp); Rig.run(1100)
        assertEquals(a.getString(R.string.st_esp_title), text(R.id.statusTitle))
    }

    @Test fun signalingReconnectsAfterTheServerDrops() {
        claim()
        // Waits for the disconnect, then for a tick, before checking the log and the headline.
        server.drop(); Rig.run(1000) { !a.signaling.connected }
        Rig.run(1100)
        assertTrue(logged(R.string.log_server_down))
        assertEquals(a.getString(R.string.st_server_title), text(R.id.statusTitle))
        // Signaling is expected to reconnect on its own within 5 s.
        Rig.run(5000) { a.signaling.connected }
        assertTrue(a.signaling.connected)
    }

    @Test fun cfgSwitchesToTheUsbCameraAt720p() {
        Rig.attach(Rig.uvc)
        claim(); join()
        server.controller.cfg("""{"t":"cams"}""")
        // The USB camera's id as UvcCapturer derives it from the device.
        val id = UvcCapturer.id(Rig.uvc)
        val listed = { server.controller.received.any { it.contains("\"t\":\"cams\"") && it.contains(id) } }
        Rig.run(1000, listed)
        assertTrue(listed())
        server.controller.cfg("""{"t":"cam","id":"$id","w":1280,"h":720,"fps":30}""")
        // RtcSession's private source field is read by reflection to see the frame size actually
        // delivered.
        val source = RtcSession::class.java.getDeclaredField("source").apply { isAccessible = true }
        Rig.run(5000) { (source.get(a.rtc) as VideoSource).lastWidth == 1280 }
        assertEquals(1280 to 720, (source.get(a.rtc) as VideoSource).let { it.lastWidth to it.lastHeight })
        // The switch is saved to prefs, logged, and acknowledged to the controller without an
        // error field.
        assertEquals(id to "1280x720@30", a.prefs.camId to a.prefs.camFormat)
        assertTrue(logged(R.string.log_cam_switch, id, "1280x720@30"))
        assertTrue(server.controller.received.any { it.startsWith("cfg {\"t\":\"cam\"") && !it.contains("error") })
    }
}
