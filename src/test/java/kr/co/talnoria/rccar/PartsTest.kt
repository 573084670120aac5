/*
 * Robolectric tests that drive the car app's parts: the foreground service and its wake lock, the
 * serial link to the ESP board, server address normalization, camera listing and choice, the USB
 * camera capturer, frame rotation, choice between location readings, and the WebRTC session's
 * signaling. USB devices, UVC frames and peer connections come from the stub classes. Each test
 * therefore attaches devices, sends board lines or drives a second peer itself, and waits with
 * Rig.run before its assertions.
 */
package kr.co.talnoria.rccar

import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.usb.UsbManager
import android.location.Location
import android.location.LocationManager
import android.util.Size
import com.hoho.android.usbserial.driver.EspBoard
import com.serenegiant.usb.UVCCamera
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowPowerManager
import org.webrtc.CapturerObserver
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.NV21Buffer
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.VideoFrame
import org.webrtc.VideoSource

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    /**
     * A getter, so every use reads Rig.ctx anew instead of a value captured when the test object
     * was built.
     */
    private val ctx get() = Rig.ctx

    @Before fun clean() = Rig.reset()

    @Test fun carServiceHoldsWakeLockInForegroundUntilDestroyed() {
        val sc = Robolectric.buildService(CarService::class.java).create().startCommand(0, 1)
        assertTrue(shadowOf(sc.get()).lastForegroundNotification != null)
        // The last wake lock Robolectric saw created; it must be held while the service runs and
        // released once destroy() has run.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        sc.destroy()
        assertFalse(lock.isHeld)
    }

    /**
     * Builds an EspLink whose line callback appends to lines, with a do-nothing second callback,
     * and starts it. The default list is thread-safe because the stub read loop delivers data on
     * its own thread while the test thread reads the list.
     */
    private fun link(lines: MutableList<String> = CopyOnWriteArrayList()) =
        EspLink(ctx, { lines.add(it) }) {}.also { it.start() }

    @Test fun espLinkReadsFirmwareAndStateLines() {
        Rig.attach(Rig.esp)
        val lines = CopyOnWriteArrayList<String>()
        val esp = link(lines)
        // The stub board sends "READY v1.0.3" when the port opens and answers VER with "VER
        // 1.0.3", so either route must yield the firmware string 1.0.3.
        Rig.run(2000) { esp.fw.isNotEmpty() }
        assertEquals("1.0.3", esp.fw)
        // The board answers PING with PONG; the link must turn that into a round-trip time and
        // keep PONG away from the line callback.
        esp.ping(); Rig.run(1000) { esp.rttMs >= 0 }
        assertTrue(esp.rttMs >= 0 && "PONG" !in lines)
        // The board replies "OK L100 R90" to a drive command; the test expects a nonzero command
        // to set the led state to drive, and "L0 R0" to set it back to idle.
        esp.write("L100 R90"); Rig.run(1000) { esp.led == "drive" }
        assertEquals("drive", esp.led)
        esp.write("L0 R0"); Rig.run(1000) { esp.led == "idle" }
        assertEquals("idle", esp.led)
        val board = EspBoard.of(Rig.esp)
        // FAILSAFE comes from the board unasked, not as a reply to anything, and must still switch
        // the led state to fail.
        board.send("FAILSAFE\n"); Rig.run(1000) { esp.led == "fail" }
        assertEquals("fail", esp.led)
        // One reply is split over two chunks 200 ms apart; the link must join them and deliver
        // only the whole line "OK L1 R1".
        board.send("OK L1"); Rig.run(200); board.send(" R1\n"); Rig.run(1000) { "OK L1 R1" in lines }
        assertTrue("OK L1 R1" in lines && "OK L1" !in lines)
        // After detach, the stub port finds the device gone, unplugs the board and its reads
        // throw, which must leave the link disconnected.
        Rig.detach(Rig.esp); Rig.run(500)
        assertFalse(esp.connected)
        esp.stop()
    }

    @Test fun espLinkWaitsAfterRefusalUntilRetried() {
        // Attached without permission, so the link has to ask for it.
        Rig.attach(Rig.esp, granted = false)
        val esp = link()
        Rig.run(200)
        // Imitates the user refusing: the app's own permission broadcast, with
        // EXTRA_PERMISSION_GRANTED false.
        ctx.sendBroadcast(Intent("kr.co.talnoria.rccar.USB_PERMISSION").setPackage(ctx.packageName)
            .putExtra(UsbManager.EXTRA_DEVICE, Rig.esp).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        // Permission is granted afterwards, yet 2.5 s later the link must still not have connected
        // by itself; only retryPermission() brings it up.
        shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(Rig.esp, true)
        Rig.run(2500)
        assertFalse(esp.connected)
        esp.retryPermission(); Rig.run(1000) { esp.connected }
        assertTrue(esp.connected)
        esp.stop()
        // stop() must write STOP as the last line to the board; received holds every line the
        // phone wrote.
        assertEquals("STOP", EspBoard.of(Rig.esp).received.last())
    }

    @Test fun prefsNormalizeAndRegistration() {
        assertEquals("https://car.example.com", Prefs.normalize("  car.example.com/ "))
        assertEquals("http://127.0.0.1:8080", Prefs.normalize("http://127.0.0.1:8080/"))
        assertEquals("", Prefs.normalize("   "))
        val p = Prefs(ctx)
        // A server alone is not enough; registered turns true only once a device token is set as
        // well.
        p.server = "https://a"; assertFalse(p.registered)
        p.deviceToken = "t"; assertTrue(p.registered)
    }

    @Test fun camerasListFiltersMergesCapsAndLabels() {
        // Camera 0 is back-facing with 2.2f and three sizes; camera 1 is front-facing with 3.5f
        // and one size.
        Rig.camera("0", CameraCharacteristics.LENS_FACING_BACK, 2.2f, Size(2560, 1440), Size(1280, 720), Size(320, 200))
        Rig.camera("1", CameraCharacteristics.LENS_FACING_FRONT, 3.5f, Size(640, 480))
        val cams = Cameras.list(ctx).getJSONArray("cameras")
        val back = cams.getJSONObject(0)
        // With 2.2f the back camera is labeled ultrawide, while camera 1, with 3.5f, gets an empty
        // lens.
        assertEquals("ultrawide", back.getString("lens"))
        assertEquals(ctx.getString(R.string.cam_back) + " " + ctx.getString(R.string.cam_ultrawide) + " (#0)", back.getString("label"))
        // Of 2560x1440, 1280x720 and 320x200, only 1280x720 is listed, at 30 fps.
        assertEquals("""[{"w":1280,"h":720,"fps":30}]""", back.getJSONArray("formats").toString())
        assertEquals("", cams.getJSONObject(1).getString("lens"))
        // A USB id with no such camera attached falls back to "0", while an id that is listed is
        // kept.
        assertEquals("0", Cameras.pick(ctx, "uvc:1:2"))
        assertEquals("1", Cameras.pick(ctx, "1"))
    }

    @Test fun camerasListShowsUsbCameraWithoutPermission() {
        Rig.attach(Rig.uvc, granted = false)
        // A USB camera without permission is still listed, first, under UvcCapturer.id. Its
        // permission and sizes_known flags are false, and its label ends with the need-permission
        // text.
        val usb = Cameras.list(ctx).getJSONArray("cameras").getJSONObject(0)
        assertEquals(UvcCapturer.id(Rig.uvc), usb.getString("id"))
        assertFalse(usb.getBoolean("permission") || usb.getBoolean("sizes_known"))
        assertTrue(usb.getString("label").endsWith(ctx.getString(R.string.usb_need_perm)))
    }

    @Test fun uvcCapturerPicksSizesAndReportsRefusalAndDetach() {
        // The device offers only these three sizes, so each request below must map onto one of
        // them.
        UVCCamera.sizes[Rig.uvc.deviceName] = listOf(1920 to 1080, 1280 to 960, 640 to 480)
        Rig.attach(Rig.uvc)
        val states = CopyOnWriteArrayList<String>()
        val source = VideoSource()
        // Clears the states from earlier steps, starts a capture, then waits for a frame with a
        // nonzero size and at least two state reports.
        fun capture(w: Int, h: Int) = UvcCapturer(ctx, Rig.uvc) { states.add(it) }.also {
            it.initialize(null, ctx, source.capturerObserver); states.clear(); it.startCapture(w, h, 30)
            Rig.run(2000) { source.lastWidth * source.lastHeight > 0 && states.size >= 2 }
        }
        // Each pair maps a request to the size expected: 640x480 is offered and kept, 1280x720 is
        // not offered and gets 1920x1080, and 1000x1000 gets 1280x960.
        for ((ask, got) in listOf((640 to 480) to (640 to 480), (1280 to 720) to (1920 to 1080), (1000 to 1000) to (1280 to 960))) {
            val c = capture(ask.first, ask.second)
            // The last state is UvcCapturer.OPENED followed by the size opened, for example
            // "1920x1080".
            assertEquals(UvcCapturer.OPENED + got.first + "x" + got.second, states.last())
            assertEquals(got, c.actualSize())
            c.stopCapture()
        }
        val c = capture(640, 480)
        // With knownSizes emptied, a change to 1920x1080 must leave the capture at 640x480.
        UvcCapturer.knownSizes.clear()
        c.changeCaptureFormat(1920, 1080, 30); Rig.run(300)
        assertEquals(640 to 480, c.actualSize())
        // A detach during capture must be reported as usb_detached.
        Rig.detach(Rig.uvc); Rig.run(200)
        assertEquals(ctx.getString(R.string.usb_detached), states.last())
        c.stopCapture()
        // Attached again without permission: the stub client then calls onCancelDev, which must
        // surface as usb_perm_denied.
        Rig.attach(Rig.uvc, granted = false)
        capture(640, 480).stopCapture()
        assertEquals(ctx.getString(R.string.usb_perm_denied), states.last())
    }

    @Test fun videoRotationTurnsBySensorDisplayAndExtra() {
        Rig.camera("0", CameraCharacteristics.LENS_FACING_BACK, 4.5f, Size(640, 480))
        Rig.camera("1", CameraCharacteristics.LENS_FACING_FRONT, 3.5f, Size(640, 480))
        // got holds the rotation of the last frame the observer passed on.
        var got = -1
        val sink = object : CapturerObserver {
            override fun onCapturerStarted(ok: Boolean) {}
            override fun onCapturerStopped() {}
            override fun onFrameCaptured(frame: VideoFrame) { got = frame.rotation }
        }
        fun turn(id: String): Int {
            // Sends a 2x2 NV21 frame (6 bytes: 4 luma and 2 chroma) with rotation 0 through the
            // observer for the given camera id, and returns the rotation it passed on.
            VideoRotation.Observer(ctx, sink) { id }.onFrameCaptured(VideoFrame(NV21Buffer(ByteArray(6), 2, 2, null), 0, 0)); return got
        }
        // extraDeg is shared state, so it is set here and put back to 0 at the end.
        VideoRotation.extraDeg = 0
        assertEquals(0, turn("0"))
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(android.view.Surface.ROTATION_270)
        VideoRotation.updateFromDisplay(ctx)
        // With the display at ROTATION_270, frames from both the back and the front camera turn
        // 180 degrees.
        assertEquals(180, turn("0"))
        assertEquals(180, turn("1"))
        VideoRotation.extraDeg = 270
        // With extraDeg 270, camera 0 gives 90, which matches (180 + 270) mod 360, while the USB
        // id gives 270.
        assertEquals(90, turn("0"))
        assertEquals(270, turn("uvc:1:2"))
        VideoRotation.extraDeg = 0
    }

    @Test fun sensorsPreferGpsAccurateOrNewerFixes() {
        val s = Sensors(ctx)
        fun fix(provider: String, acc: Float, t: Long) = Location(provider).apply { accuracy = acc; time = t }
        val first = fix(LocationManager.NETWORK_PROVIDER, 20f, 0)
        s.onLocationChanged(first)
        // A network reading with 50 m accuracy, only 5 s newer and less accurate than the first at
        // 20 m, is ignored.
        s.onLocationChanged(fix(LocationManager.NETWORK_PROVIDER, 50f, 5_000))
        assertEquals(first, s.location)
        val later = fix(LocationManager.NETWORK_PROVIDER, 50f, 11_000)
        // The same 50 m accuracy but 11 s after the first is accepted as the newer reading.
        s.onLocationChanged(later)
        assertEquals(later, s.location)
        val gps = fix(LocationManager.GPS_PROVIDER, 100f, 11_001)
        // A GPS reading 1 ms later wins despite its 100 m accuracy.
        s.onLocationChanged(gps)
        assertEquals(gps, s.location)
    }

    @Test fun rtcSessionHoldsCandidatesUntilTheAnswer() {
        val signals = mutableListOf<JSONObject>()
        val rtc = RtcSession(ctx, object : RtcSession.Callback {
            override fun sendSignal(msg: JSONObject) { signals.add(msg) }
            override fun onState(state: String) {}
            override fun onCfg(text: String) {}
            override fun onCtl(text: String) {}
        })
        // The callback must get null for this camera and size, and camId must take the new id.
        rtc.setCamera("1", 1280, 720, 15) { assertNull(it) }
        assertEquals("1", rtc.camId)
        // Starts with no ICE servers; the offer signal is found by its "t" field and carries its
        // SDP under "sdp".
        rtc.start(JSONArray(), false)
        val offer = signals.first { it.getString("t") == "offer" }.getString("sdp")
        // This candidate arrives before the answer. The stub connection records a candidate only
        // once a remote description exists, so an empty list shows that RtcSession is holding it
        // back.
        rtc.onCandidate(JSONObject().put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host").put("sdpMid", "0"))
        // pc is private, so it is read by reflection.
        val pc = RtcSession::class.java.getDeclaredField("pc").apply { isAccessible = true }.get(rtc) as PeerConnection
        assertTrue(pc.remoteCandidates.isEmpty())
        // A second connection from the same factory plays the remote side.
        val peer = RtcSession.factory(ctx).createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {}
            override fun onDataChannel(dc: DataChannel) {}
        })!!
        var answer = ""
        peer.setRemoteDescription(RtcSession.SdpAdapter(), SessionDescription(SessionDescription.Type.OFFER, offer))
        // The stub creates the answer synchronously, so answer is filled by the time createAnswer
        // returns; setting it as the peer's local description completes that side.
        peer.createAnswer(object : RtcSession.SdpAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) { answer = sdp.description; peer.setLocalDescription(RtcSession.SdpAdapter(), sdp) }
        }, MediaConstraints())
        // Applying the answer links the two stub connections, whose o= ids now match each other,
        // and opens the data channels; the held candidate must then be added.
        rtc.onAnswer(answer)
        assertEquals(1, pc.remoteCandidates.size)
        assertTrue(rtc.ctlOpen)
        rtc.close()
    }
}
