package kr.co.talnoria.rccar

import android.content.Context
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * 폰(오퍼) 쪽 WebRTC 세션.
 *
 *  • 영상 트랙 — VideoCapturer → VideoSource → VideoTrack.
 *  • DataChannel 'ctl' — 모션 제어 (unordered, maxRetransmits=0, 저지연 최우선).
 *  • DataChannel 'cfg' — 설정/텔레메트리 (ordered, Callback.onCfg 로 전달).
 *  • 시그널 JSON {t:"offer"|"candidate", sdp?, candidate?} 를 전송하고 answer/candidate 를 수신.
 *    전송은 Callback.sendSignal 로 위임.
 */
class RtcSession(private val ctx: Context, private val cb: Callback) {
    interface Callback {
        /** 시그널을 상대(차)에게 보낸다 — 전송 경로는 호출자가 결정. */
        fun sendSignal(msg: JSONObject)
        /** 한 줄 상태 메시지(연결 단계 등). */
        fun onState(state: String)
        /** 차 → 폰 설정/텔레메트리. */
        fun onCfg(text: String)
        /** 차 → 폰 제어 피드백. */
        fun onCtl(text: String)
    }

    companion object {
        /** 전역 PeerConnectionFactory / EGL — 프로세스 1회 초기화. */
        private var factory: PeerConnectionFactory? = null
        /**
         * One shared EGL context serves the encoder, the decoder and the capture surface.
         */
        val egl: EglBase by lazy { EglBase.create() }

        fun factory(ctx: Context): PeerConnectionFactory {
            // Initialization runs only on the first call; later calls return the same factory.
            factory?.let { return it }
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                    .createInitializationOptions()
            )
            val f = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
                .createPeerConnectionFactory()
            factory = f
            return f
        }
    }

    private var pc: PeerConnection? = null
    private var ctl: DataChannel? = null
    private var cfg: DataChannel? = null
    private var sender: RtpSender? = null
    private var capturer: VideoCapturer? = null
    private var surface: SurfaceTextureHelper? = null
    private var track: VideoTrack? = null
    private var source: VideoSource? = null
    private var remoteSet = false
    private val pendingCandidates = mutableListOf<IceCandidate>()

    /** 현재 카메라 id (Camera2 id 또는 "uvc:" 접두 USB id). 라이브 전환 비교용. */
    var camId = ""; private set
    var camW = 640; var camH = 480; var camFps = 30; private set
    /** 실제 해상도(UVC capturer 가 알려주면 그 값, 아니면 요청값). */
    fun actualSize(): Pair<Int, Int> = (capturer as? UvcCapturer)?.actualSize() ?: (camW to camH)
    val active get() = pc != null
    val ctlOpen get() = ctl?.state() == DataChannel.State.OPEN

    /**
     * 카메라/해상도/FPS 를 라이브로 바꾼다 — 피어 끊지 않음.
     *  • 같은 카메라 → changeCaptureFormat(w, h, fps)
     *  • 카메라(id 변경) → switchCamera(Camera2↔Camera2 한정) 후 changeCaptureFormat.
     *    Camera2↔UVC 등 교차 전환은 capturer 재생성.
     * done(에러메시지?) 콜백으로 결과를 알린다. capturer 가 없으면 값만 저장하고 done(null).
     */
    fun setCamera(id: String, w: Int, h: Int, fps: Int, done: (String?) -> Unit = {}) {
        val c = capturer
        val prev = camId
        // The new values are stored even when there is no capturer, so the next start or attach
        // uses them.
        camId = id; camW = w; camH = h; camFps = fps
        if (c == null) { done(null); return }
        // 둘 다 Camera2 계열(uvc: 아님)일 때만 세션 유지 switchCamera
        val bothCam2 = c is CameraVideoCapturer && !id.startsWith("uvc:") && !prev.startsWith("uvc:")
        if (id == prev) { c.changeCaptureFormat(w, h, fps); done(null); return }
        // The check uses both the old and the new id, so any move to or from a "uvc:" id recreates
        // the capturer.
        if (bothCam2) {
            (c as CameraVideoCapturer).switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(frontCamera: Boolean) {
                    c.changeCaptureFormat(w, h, fps); done(null)
                }
                override fun onCameraSwitchError(error: String?) {
                    // Capture stays on the old camera, so camId names it again.
                    camId = prev; done(error ?: ctx.getString(R.string.rtc_switch_fail))
                }
            }, id)
        } else {
            // 교차 전환: 옛 capturer 정리 후 새거 재생성(다른 백엔드)
            try { c.stopCapture() } catch (e: Exception) {}
            // The field is cleared before reattaching, so a failed attach leaves no capturer and a
            // later setCamera only stores its values.
            c.dispose(); capturer = null
            done(attachCapturer())
        }
    }

    /** camId 에 맞는 capturer 를 만들어 surface/observer 부착 + 캡처 시작. 실패면 메시지 반환. */
    private fun attachCapturer(): String? {
        // Source and surface exist only after startCamera has run, so a session started without a
        // camera cannot attach one here.
        val src = source ?: return ctx.getString(R.string.rtc_no_source)
        val st = surface ?: return ctx.getString(R.string.rtc_no_source)
        val cap: VideoCapturer =
            if (camId.startsWith("uvc:")) {
                val dev = UvcCapturer.devices(ctx).firstOrNull { UvcCapturer.id(it) == camId }
                    ?: return ctx.getString(R.string.rtc_usb_missing)
                UvcCapturer(ctx, dev) { cb.onState(it) }
            } else {
                Camera2Enumerator(ctx).createCapturer(camId, null) ?: return ctx.getString(R.string.rtc_cam_open_fail)
            }
        // A lambda is passed instead of the current value, so the observer reads camId again on
        // each use and sees later camera switches.
        cap.initialize(st, ctx, VideoRotation.Observer(ctx, src.capturerObserver) { camId })
        // The capturer field is set only after startCapture succeeds; on an exception the new
        // capturer is disposed and the field stays null.
        return try { cap.startCapture(camW, camH, camFps); capturer = cap; null }
        catch (e: Exception) { cap.dispose(); ctx.getString(R.string.rtc_cam_start_fail, e.message ?: "") }
    }

    /** ICE 서버(JSON 배열) 로 새 세션 시작 → ctl/cfg 채널 + 카메라 트랙 + offer 생성. */
    fun start(iceServers: JSONArray, withCamera: Boolean) {
        // Any previous session is released first, so start can be called again without leaking the
        // capturer or connection.
        close()
        val f = factory(ctx)
        val ice = (0 until iceServers.length()).map { i ->
            val o = iceServers.getJSONObject(i)
            // "urls" must be a JSON array; a plain string makes getJSONArray throw.
            val urls = o.getJSONArray("urls").let { a -> (0 until a.length()).map { a.getString(it) } }
            val b = PeerConnection.IceServer.builder(urls)
            // If "username" is present, "credential" must be too, or getString throws.
            if (o.has("username")) b.setUsername(o.getString("username"))
                .setPassword(o.getString("credential"))
            b.createIceServer()
        }
        val rtc = PeerConnection.RTCConfiguration(ice).apply {
            // addTrack needs Unified Plan, and continual gathering keeps sending candidates after
            // network changes.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val conn = f.createPeerConnection(rtc, observer) ?: run { cb.onState(ctx.getString(R.string.rtc_pc_fail)); return }
        pc = conn
        // These are reset for each session, so candidates from an earlier session are never
        // applied to the new connection.
        remoteSet = false
        pendingCandidates.clear()

        if (withCamera) startCamera(f, conn)

        // 제어 채널 — 손실 허용, 재전송 없음(저지연). 순서 보장 없음.
        ctl = conn.createDataChannel("ctl", DataChannel.Init().apply {
            // A lost control message is dropped, not resent, so stale commands never delay newer
            // ones.
            ordered = false; maxRetransmits = 0
        })
        cfg = conn.createDataChannel("cfg", DataChannel.Init().apply { ordered = true })
        ctl?.registerObserver(channelObserver { cb.onCtl(it) })
        cfg?.registerObserver(channelObserver { cb.onCfg(it) })

        conn.createOffer(object : SdpAdapter() {
            override fun onCreateSuccess(sdp: SessionDescription) {
                conn.setLocalDescription(object : SdpAdapter() {
                    override fun onSetSuccess() {
                        // The offer is signalled only after the local description is set.
                        cb.sendSignal(JSONObject().put("t", "offer").put("sdp", sdp.description))
                    }
                }, sdp)
            }
        }, MediaConstraints())
        // This is posted as soon as createOffer is called, before the asynchronous offer is
        // actually sent.
        cb.onState(ctx.getString(R.string.rtc_offer_sent))
    }

    /**
     * 카메라 트랙 부착 — UVC(USB webcam) 또는 Camera2(내장) 중 camId 로 선택.
     *  • "uvc:" 접두면 UvcCapturer(외장 웹캠). USB 디바이스/권한이 없으면
     *    내장 카메라로 폴백하며 사유를 상태로 알린다(조용한 실패 금지).
     *  • 그 외는 Cameras.pick → Camera2 내장.
     */
    private fun startCamera(f: PeerConnectionFactory, conn: PeerConnection) {
        val usbDev = UvcCapturer.devices(ctx).firstOrNull { UvcCapturer.id(it) == camId }
        val useUvc = camId.startsWith("uvc:") && usbDev != null
            && UvcCapturer.hasPermission(ctx, usbDev)
        if (camId.startsWith("uvc:") && !useUvc) {
            cb.onState(ctx.getString(
                if (usbDev == null) R.string.rtc_no_usb else R.string.rtc_usb_wait))
        }
        if (!useUvc) {
            // camId is replaced with the picked id. When there is none, no video track is added,
            // but the data channels and the offer are still created.
            camId = Cameras.pick(ctx, camId) ?: run {
                cb.onState(ctx.getString(R.string.rtc_no_cam)); return
            }
        }
        val src = f.createVideoSource(false); source = src
        val st = SurfaceTextureHelper.create("cam", egl.eglBaseContext); surface = st
        // A capture start failure is only reported; the track is still created and added.
        attachCapturer()?.let { cb.onState(it) }
        val t = f.createVideoTrack("cam", src); track = t
        sender = conn.addTrack(t, listOf("car"))
        // 해상도/FPS 는 capturer 가 startCapture(w,h,fps) 로 이미 적용.
        // DEGRADATION = BALANCED(해상도/FPS 를 함께 타협), 비트레이트 400k~1.5M.
        sender?.let { s ->
            val p = s.parameters
            p.degradationPreference = RtpParameters.DegradationPreference.BALANCED
            // Each encoding is kept between 400 kbps and 1.5 Mbps.
            p.encodings.forEach { it.maxBitrateBps = 1_500_000; it.minBitrateBps = 400_000 }
            s.setParameters(p)
        }
    }

    /** 차의 answer SDP 수신. */
    fun onAnswer(sdp: String) {
        val conn = pc ?: return
        conn.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                // The pending candidates are flushed in arrival order only after the answer is
                // set, and the list is cleared so none is added twice. This runs on the WebRTC
                // thread, so it holds the list's lock that onCandidate takes too.
                synchronized(pendingCandidates) {
                    remoteSet = true
                    pendingCandidates.forEach { conn.addIceCandidate(it) }
                    pendingCandidates.clear()
                }
            }
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    /** 차의 ICE candidate 수신(원격 기술 전까지는 보류). */
    fun onCandidate(c: JSONObject) {
        val cand = IceCandidate(
            c.optString("sdpMid"), c.optInt("sdpMLineIndex", 0), c.optString("candidate"))
        val conn = pc ?: return
        // Candidates that arrive before the answer is applied are held back, because the remote
        // description must be set before they can be added; when there is no session the candidate
        // is dropped.
        synchronized(pendingCandidates) { if (remoteSet) conn.addIceCandidate(cand) else pendingCandidates.add(cand) }
    }

    /** 제어 명령 한 줄(JSON) 전송. */
    fun sendCtl(text: String) = send(ctl, text)
    /** 설정 명령 한 줄 전송. */
    fun sendCfg(text: String) = send(cfg, text)
    private fun send(ch: DataChannel?, text: String) {
        ch ?: return
        // Messages sent before the channel is OPEN or after close are dropped, not queued.
        if (ch.state() != DataChannel.State.OPEN) return
        // binary = false sends the UTF-8 bytes as a text message.
        ch.send(DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8)), false))
    }

    /** 트랙/채널/연결 해제. */
    fun close() {
        // Capture is stopped before the surface is disposed, and each field is set to null after
        // release, so close can be called again.
        try { capturer?.stopCapture() } catch (e: Exception) {}
        capturer?.dispose(); capturer = null
        surface?.dispose(); surface = null
        ctl?.unregisterObserver(); ctl?.close(); ctl = null
        cfg?.unregisterObserver(); cfg?.close(); cfg = null
        pc?.dispose(); pc = null
        track = null; sender = null
        source?.dispose(); source = null
    }

    private fun channelObserver(onText: (String) -> Unit) = object : DataChannel.Observer {
        override fun onBufferedAmountChange(l: Long) {}
        override fun onStateChange() {}
        override fun onMessage(buffer: DataChannel.Buffer) {
            val b = ByteArray(buffer.data.remaining()); buffer.data.get(b)
            onText(String(b, Charsets.UTF_8))
        }
    }

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {
            // These field names match what onCandidate reads on the other side.
            cb.sendSignal(JSONObject().put("t", "candidate").put("candidate", JSONObject()
                .put("candidate", c.sdp).put("sdpMid", c.sdpMid)
                .put("sdpMLineIndex", c.sdpMLineIndex)))
        }
        override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
            cb.onState(ctx.getString(R.string.rtc_conn, s.name))
        }
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
        override fun onAddStream(s: MediaStream) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onDataChannel(dc: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
    }

    /**
     * No-op defaults, so callers override only the callbacks they need.
     */
    open class SdpAdapter : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(e: String?) {}
        override fun onSetFailure(e: String?) {}
    }
}
