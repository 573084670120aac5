package kr.co.talnoria.rccar

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.Surface
import org.webrtc.CapturerObserver
import org.webrtc.VideoFrame

/** 카메라 센서·폰 회전을 실시간 보정해 항상 피드를 바로 보이게. */
object VideoRotation {
    /** 디스플레이 → 시청자 방향 회전(deg). updateFromDisplay 가 갱신. */
    @Volatile var deviceDeg: Int = 90
        private set
    /** 카메라 프레임에 추가로 적용할 수동 회전(deg). */
    @Volatile var extraDeg: Int = 0

    fun updateFromDisplay(ctx: Context) {
        val d = ctx.getSystemService(DisplayManager::class.java)?.getDisplay(Display.DEFAULT_DISPLAY)
            ?: return
        // 가로 방향일 때만 갱신, 그 외에는 이전 값 유지.
        when (d.rotation) {
            Surface.ROTATION_90 -> deviceDeg = 90
            Surface.ROTATION_270 -> deviceDeg = 270
        }
    }

    // camId → (sensor°, front)
    private val sensorCache = HashMap<String, Pair<Int, Boolean>>()

    private fun camera2(ctx: Context, id: String): Pair<Int, Boolean>? {
        // Empty and "uvc:" ids get no sensor data, so only extraDeg applies.
        if (id.isEmpty() || id.startsWith("uvc:")) return null
        return synchronized(sensorCache) {
            // Only successful lookups are cached, so a failing id is queried again on every frame.
            sensorCache[id] ?: try {
                val c = ctx.getSystemService(CameraManager::class.java).getCameraCharacteristics(id)
                // A missing orientation is treated as 90.
                val sensor = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 90
                val front = c.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
                Pair(sensor, front).also { sensorCache[id] = it }
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * 카메라 프레임에 회전을 동적으로 적용한다: (센서각 ± 디스플레이각) + 수동각.
     * [camId] 는 현재 사용 중인 카메라 id.
     * 센서 정보를 얻지 못하면 수동각만 적용.
     */
    class Observer(
        private val ctx: Context,
        private val delegate: CapturerObserver,
        private val camId: () -> String,
    ) : CapturerObserver by delegate {
        override fun onFrameCaptured(frame: VideoFrame) {
            val info = camera2(ctx, camId())
            // 전면은 화면 회전 보정 부호가 반대.
            val base = if (info != null) {
                val (sensor, front) = info
                // A back sensor at 90 with deviceDeg 270 gives (90 - 270 + 360) % 360 = 180. A
                // front sensor at 270 with deviceDeg 90 gives 0.
                if (front) (sensor + deviceDeg) % 360 else (sensor - deviceDeg + 360) % 360
            } else 0
            // For example, base 180 plus extraDeg 270 gives 450 % 360 = 90.
            val total = (base + extraDeg) % 360
            // 같은 회전이면 객체 재생성 없이 원본 전달.
            if (total == frame.rotation) delegate.onFrameCaptured(frame)
            else delegate.onFrameCaptured(VideoFrame(frame.buffer, total, frame.timestampNs))
        }
    }
}
