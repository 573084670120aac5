package kr.co.talnoria.rccar

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Log
import com.jiangdg.ausbc.MultiCameraClient
import com.jiangdg.ausbc.callback.ICameraStateCallBack
import com.jiangdg.ausbc.callback.IDeviceConnectCallBack
import com.jiangdg.ausbc.callback.IPreviewDataCallBack
import com.jiangdg.ausbc.camera.bean.CameraRequest
import com.jiangdg.ausbc.camera.bean.PreviewSize
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import java.lang.reflect.Field
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import org.webrtc.CapturerObserver
import org.webrtc.NV21Buffer
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame

// UVC(USB) 카메라를 webrtc VideoCapturer 로 감싼다.
class UvcCapturer(
    private val ctx: Context,
    private val device: UsbDevice,
    val onState: (String) -> Unit
) : VideoCapturer {
    private var observer: CapturerObserver? = null
    private var camera: MultiCameraClient.Camera? = null
    private var dummy: SurfaceTexture? = null
    @Volatile private var running = false
    private var width = 640
    private var height = 480
    private var lastFrameNs = 0L
    @Volatile private var minFrameNs = 0L
    private var lastReport = 0L
    private var frames = 0
    // 해상도 변경은 프레임 콜백 스레드가 아닌 전용 스레드에서 한다.
    private val worker = HandlerThread("uvc-resize").apply { start() }
    private val resizeHandler = Handler(worker.looper)
    // 카메라가 열리면 설정되고, 다음 프레임에서 요청 해상도로 바꾸게 한다.
    @Volatile private var pendingResize = false

    override fun initialize(helper: SurfaceTextureHelper?, ctx: Context?, obs: CapturerObserver?) {
        observer = obs
    }

    // 여기서는 권한만 요청하고, 실제 카메라 오픈은 onConnectDev 콜백에서 일어난다.
    override fun startCapture(width: Int, height: Int, fps: Int) {
        this.width = width
        this.height = height
        // Turns fps into a minimum frame spacing, e.g. 30 fps gives 33333333 ns; fps of 0 or less
        // disables throttling.
        minFrameNs = if (fps > 0) 1_000_000_000L / fps else 0L
        running = true
        observer?.onCapturerStarted(true)
        // Set before requesting permission so the shared client's connect callback reaches this
        // instance.
        active = this
        if (!client(ctx).requestPermission(device)) {
            onState(ctx.getString(R.string.usb_perm_req_fail))
        }
    }

    private fun onDetached(d: UsbDevice?) {
        // Matched by deviceName, so only this capturer's own device counts.
        if (d?.deviceName == device.deviceName) onState(ctx.getString(R.string.usb_detached))
    }

    private fun onConnected(d: UsbDevice?, ctrl: USBMonitor.UsbControlBlock?) {
        if (d == null || d.deviceName != device.deviceName || ctrl == null) return
        // Ignores repeated connect events while a camera is open, and any that arrive after
        // stopCapture.
        if (camera != null || !running) return
        val cam = MultiCameraClient.Camera(ctx, d)
        cam.setUsbControlBlock(ctrl)
        cam.setCameraStateCallBack(object : ICameraStateCallBack {
            override fun onCameraState(self: MultiCameraClient.Camera, code: ICameraStateCallBack.State, msg: String?) {
                if (code == ICameraStateCallBack.State.OPENED) {
                    // 이 카메라의 해상도 목록을 장치별로 저장한다(넓이 큰 순).
                    try {
                        val sizes = self.getAllPreviewSizes(null)
                            .map { it.width to it.height }.distinct()
                            .sortedByDescending { it.first * it.second }
                        // An empty or failed size query keeps the previous list; resize then keeps
                        // the current size.
                        if (sizes.isNotEmpty()) knownSizes[id(d)] = sizes
                    } catch (_: Exception) {}
                    // 열린 해상도를 알리고, 첫 프레임에서 요청 해상도로 바꾼다.
                    pendingResize = true
                    val s = self.getPreviewSize()
                    onState(OPENED + s?.width + "x" + s?.height)
                } else {
                    onState(ctx.getString(R.string.usb_error, code.name + (msg?.let { " $it" } ?: "")))
                }
            }
        })
        cam.addPreviewDataCallBack(object : IPreviewDataCallBack {
            override fun onPreviewData(data: ByteArray?, fmt: IPreviewDataCallBack.DataFormat) {
                if (!running || data == null) return
                if (pendingResize) {
                    // Cleared before posting so only one resize is queued per open.
                    pendingResize = false
                    // resize() 는 프리뷰를 멈췄다 다시 시작하므로 전용 스레드에 게시한다.
                    resizeHandler.post { if (running) resize(cam, width, height) }
                }
                val now = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime())
                // Drops frames arriving sooner than minFrameNs after the last sent one; the clock
                // has millisecond resolution, so the spacing is only as fine as that.
                if (now - lastFrameNs < minFrameNs) return
                val sz = cam.getPreviewSize() ?: return
                val w = sz.width; val h = sz.height
                // NV21 holds a full-size luma plane plus half-size interleaved chroma, so 640x480
                // needs 640*480*3/2 = 460800 bytes; shorter buffers are dropped.
                val frameSize = w * h * 3 / 2
                if (data.size < frameSize) return
                lastFrameNs = now
                // A new array of exactly frameSize bytes, so later writes to data do not reach the
                // sent frame.
                val buf = data.copyOf(frameSize) // NV21
                val vb = NV21Buffer(buf, w, h, null)
                val vf = VideoFrame(vb, 0, System.nanoTime())
                observer?.onFrameCaptured(vf)
                // Drops this capturer's reference once the observer has been handed the frame.
                vf.release()
                frames++
                if (now - lastReport > 10_000_000_000L) {
                    Log.i(TAG, "UVC 프레임 ${frames}개/10초 (${w}x${h})")
                    frames = 0; lastReport = now
                }
            }
        })
        // 화면에 보이지 않는 프리뷰 대상
        val st = SurfaceTexture(false)
        // Sized to the requested size before open; resize later resizes it to the chosen size.
        st.setDefaultBufferSize(width, height)
        dummy = st
        cam.openCamera(st, CameraRequest.Builder().setPreviewWidth(width).setPreviewHeight(height).create())
        camera = cam
    }

    private fun resize(cam: MultiCameraClient.Camera, w: Int, h: Int) {
        // 같은 해상도 → 같은 비율 중 가로가 가장 가까운 것 → 넓이가 가장 가까운 것 순으로 고른다.
        val sizes = knownSizes[id(device)] ?: emptyList()
        // Example: asking for 1280x720 with sizes [1920x1080, 1280x960, 640x480] finds no exact
        // match; 1920*720 == 1080*1280, so the 16:9 entry 1920x1080 wins.
        val c: Pair<Int, Int> =
            sizes.firstOrNull { it.first == w && it.second == h }
                ?: sizes.filter { it.first * h == it.second * w }
                    .minByOrNull { abs(it.first - w) }
                ?: sizes.minByOrNull { abs(it.first * it.second - w * h) }
                ?: return // 이 장치의 해상도 목록이 아직 없으면 아무것도 하지 않는다.
        val cur = cam.getPreviewSize()
        if (cur != null && cur.width == c.first && cur.height == c.second) {
            // 이미 그 해상도면 현재 해상도만 다시 알린다.
            onState(OPENED + cur.width + "x" + cur.height)
            return
        }
        try {
            // 라이브러리 내부의 UVCCamera 를 리플렉션으로 꺼내 프리뷰를 직접 다시 시작한다.
            val uvc = fUvc.get(cam) as UVCCamera
            // Preview must be stopped before setPreviewSize; the callback and texture are bound
            // again before startPreview.
            uvc.stopPreview()
            try {
                uvc.setPreviewSize(c.first, c.second, 1)
            } catch (_: Exception) {
                // 포맷 1 이 안 되면 포맷 0 으로 다시 시도한다.
                uvc.setPreviewSize(c.first, c.second, 0)
            }
            // Keeps the library's recorded size in step, so getPreviewSize() and the frame sizing
            // in the data callback use the new size.
            fSize.set(cam, PreviewSize(c.first, c.second))
            // 라이브러리가 달아 둔 프레임 콜백을 다시 연결한다.
            uvc.setFrameCallback(fFrameCb.get(cam) as IFrameCallback, 5)
            dummy?.setDefaultBufferSize(c.first, c.second)
            uvc.setPreviewTexture(dummy)
            uvc.startPreview()
            Log.i(TAG, "UVC 해상도 요청 ${w}x${h} → ${c.first}x${c.second} (라이브러리 기본 ${cur?.width}x${cur?.height})")
            onState(OPENED + c.first + "x" + c.second)
        } catch (e: Exception) {
            Log.w(TAG, "UVC 해상도 변경 실패", e)
            onState(ctx.getString(R.string.usb_res_fail, e.message ?: ""))
        }
    }

    // 카메라가 실제로 내보내는 해상도. 카메라가 없으면 null.
    fun actualSize(): Pair<Int, Int>? {
        val s = camera?.getPreviewSize() ?: return null
        return Pair(s.width, s.height)
    }

    /**
     * running is cleared first so frame and resize callbacks stop acting during teardown.
     */
    override fun stopCapture() { running = false
        try { camera?.closeCamera() } catch (_: Exception) {}
        // Cleared so a later connect event can open a camera again.
        camera = null
        dummy?.release(); dummy = null
        // Clears the shared slot only if no newer capturer has taken it.
        if (active === this) active = null
        // 리사이즈 스레드는 다시 시작할 수 있게 남겨 두고 dispose 에서 끝낸다. 남은 콜백은 running=false 라 무시된다.
        observer?.onCapturerStopped()
    }
    override fun changeCaptureFormat(width: Int, height: Int, fps: Int) {
        this.width = width
        this.height = height
        minFrameNs = if (fps > 0) 1_000_000_000L / fps else 0L
        val c = camera ?: return
        resizeHandler.post { if (running) resize(c, width, height) }
    }
    /**
     * Only stops when still running, so dispose after stopCapture only ends the resize thread.
     */
    override fun dispose() { if (running) stopCapture(); worker.looper.quitSafely() }
    override fun isScreencast() = false

    companion object {
        private const val TAG = "rccar"
        // 카메라가 열렸음을 알리는 상태 접두사(뒤에 WxH 가 붙는다)
        const val OPENED = "@usb-opened:"

        fun isUvc(d: UsbDevice): Boolean {
            for (i in 0 until d.interfaceCount) if (d.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_VIDEO) return true
            return false
        }

        fun devices(ctx: Context): List<UsbDevice> {
            val um = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
            return um.deviceList.values.filter { isUvc(it) }
        }

        // 장치 vendor:product id
        fun id(d: UsbDevice): String = "uvc:${d.vendorId}:${d.productId}"

        // 이 장치의 USB 권한이 이미 허용됐는지
        fun hasPermission(ctx: Context, d: UsbDevice): Boolean =
            (ctx.getSystemService(Context.USB_SERVICE) as UsbManager).hasPermission(d)

        fun name(d: UsbDevice): String = (d.productName ?: "UVC").trim()

        fun label(ctx: Context, d: UsbDevice): String = ctx.getString(R.string.usb_label, name(d))

        // 모든 캡처러가 함께 쓰는 USB 클라이언트. 처음 쓸 때 한 번 만들고 등록한다.
        private var shared: MultiCameraClient? = null

        // 장치 id → 지원 해상도 목록(가로, 세로), 넓이 큰 순
        val knownSizes = mutableMapOf<String, List<Pair<Int, Int>>>()

        // 라이브러리 Camera 내부 필드에 접근하기 위한 리플렉션 핸들
        private val fUvc: Field by lazy { MultiCameraClient.Camera::class.java.getDeclaredField("mUvcCamera").apply { isAccessible = true } }
        private val fSize: Field by lazy { MultiCameraClient.Camera::class.java.getDeclaredField("mPreviewSize").apply { isAccessible = true } }
        private val fFrameCb: Field by lazy { MultiCameraClient.Camera::class.java.getDeclaredField("frameCallBack").apply { isAccessible = true } }

        // USB 콜백을 받을 현재 캡처러
        @Volatile private var active: UvcCapturer? = null

        /**
         * Built on first use with the application context; every USB event goes to the capturer in
         * active, so only the latest started one receives it.
         */
        private fun client(ctx: Context): MultiCameraClient {
            return shared ?: MultiCameraClient(ctx.applicationContext, object : IDeviceConnectCallBack {
                override fun onAttachDev(d: UsbDevice?) {}
                override fun onDetachDec(d: UsbDevice?) { active?.onDetached(d) }
                override fun onConnectDev(d: UsbDevice?, ctrl: USBMonitor.UsbControlBlock?) { active?.onConnected(d, ctrl) }
                override fun onDisConnectDec(d: UsbDevice?, c: USBMonitor.UsbControlBlock?) {}
                override fun onCancelDev(d: UsbDevice?) {
                    active?.let { it.onState(it.ctx.getString(R.string.usb_perm_denied)) }
                }
            }).apply { register(); shared = this }
        }
    }
}
