package kr.co.talnoria.rccar

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.util.Range
import com.hoho.android.usbserial.driver.EspBoard
import com.serenegiant.usb.UVCCamera
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The hardware around the app under Robolectric, for the start and the tests: cameras, USB devices, time. */
object Rig {
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val usb get() = ctx.getSystemService(UsbManager::class.java)
    /**
     * Created on first use and then the same UsbDevice object every time, so state keyed on it, as
     * in EspBoard.of, stays consistent.
     */
    val esp by lazy { device("/dev/bus/usb/001/002", 0x10C4, 0xEA60, UsbConstants.USB_CLASS_COMM, "ESP32") }
    val uvc by lazy { device("/dev/bus/usb/001/003", 0x046D, 0x0825, UsbConstants.USB_CLASS_VIDEO, "USB Camera") }

    /** Forgets what a run before left in static state: boards, UVC sizes, the shared USB camera client of an earlier application. */
    fun reset() {
        EspBoard.reset(); UVCCamera.sizes.clear(); UvcCapturer.knownSizes.clear()
        // Reflection reaches the private static field shared; if that field is renamed, this
        // throws NoSuchFieldException.
        UvcCapturer::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
    }

    fun camera(id: String, facing: Int, focal: Float, vararg sizes: Size) {
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = shadowOf(ch)
        s.set(CameraCharacteristics.LENS_FACING, facing)
        // Front lenses report a sensor orientation of 270 degrees and all others 90.
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, if (facing == CameraCharacteristics.LENS_FACING_FRONT) 270 else 90)
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
        val map = StreamConfigurationMapBuilder.newBuilder()
        // Sizes are offered only in YUV_420_888.
        sizes.forEach { map.addOutputSize(ImageFormat.YUV_420_888, it) }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        // Every camera gets the same two fps ranges, 15 to 30 and fixed 60.
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(60, 60)))
        shadowOf(ctx.getSystemService(CameraManager::class.java)).addCamera(id, ch)
    }

    fun backCamera() = camera("0", CameraCharacteristics.LENS_FACING_BACK, 4.5f, Size(1920, 1080), Size(1280, 720), Size(640, 480))

    fun device(name: String, vid: Int, pid: Int, ifClass: Int, product: String): UsbDevice {
        // One interface of the given class with a single endpoint at address 0x81, an IN endpoint.
        val itf = UsbInterface(0, 0, null, ifClass, 0, 0).apply { setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0))) }
        val cfg = UsbConfiguration(1, null, 0x80, 50).apply { setInterfaces(arrayOf(itf)) }
        return UsbDevice.Builder(name, vid, pid, 0, 0, 0, "maker", product, "1.0", arrayOf(cfg), "SN1",
            false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "SN1" })
    }

    /** Plugs a device in (with or without permission) and tells the apps, as the system does. */
    fun attach(d: UsbDevice, granted: Boolean = true) {
        // The granted flag decides whether the shadow UsbManager reports permission for the
        // device.
        shadowOf(usb).addOrUpdateUsbDevice(d, granted)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d))
    }

    fun detach(d: UsbDevice) {
        shadowOf(usb).removeUsbDevice(d)
        ctx.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d))
    }

    /** Taps codeBtn, fills the dialog's server and code fields and confirms. */
    fun enterCode(a: Activity, server: String, code: String) {
        a.findViewById<View>(R.id.codeBtn).performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        fun edits(v: View): List<EditText> =
            if (v is EditText) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { edits(v.getChildAt(it)) } else emptyList()
        // The first EditText is the server field and the second the code field, in the order
        // codeDialog adds them.
        val (s, c) = edits(d.window!!.decorView)
        s.setText(server); c.setText(code)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A short run lets the posted claim work and log lines land.
        run(100)
    }

    /** Lets ms pass on the main looper's clock and on the wall clock, for the threads of the stand-ins. */
    fun run(ms: Long, until: () -> Boolean = { false }) {
        var left = ms
        // Each step sleeps 20 ms of real time and advances the paused looper by 20 ms; until is
        // checked before every step. E.g. ms 1000 gives at most 50 steps, and ms 30 runs two
        // steps.
        while (left > 0 && !until()) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            left -= 20
        }
    }
}
