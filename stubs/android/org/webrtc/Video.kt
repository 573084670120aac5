// Stand-in of org.webrtc (native on Android): capturers, frames, video source/track, EGL;
// Camera2Enumerator reads android's CameraManager, its capturer makes blank frames.
package org.webrtc

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.webrtc.CameraEnumerationAndroid.CaptureFormat

class EglBase {
  class Context
  val eglBaseContext = Context()
  companion object { fun create() = EglBase() }
}

class SurfaceTextureHelper {
  /**
   * Does nothing, and create ignores its name and EGL context, unlike WebRTC, whose helper runs a
   * handler thread around a SurfaceTexture.
   */
  fun dispose() {}
  companion object { fun create(name: String, c: EglBase.Context?) = SurfaceTextureHelper() }
}

interface CapturerObserver {
  fun onCapturerStarted(ok: Boolean)
  fun onCapturerStopped()
  fun onFrameCaptured(frame: VideoFrame)
}

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
  interface Buffer { val width: Int; val height: Int; fun retain(); fun release() }
  fun retain() = buffer.retain()
  fun release() = buffer.release()
}

class NV21Buffer(val data: ByteArray, override val width: Int, override val height: Int, private val done: Runnable?) : VideoFrame.Buffer {
  private val refs = AtomicInteger(1)
  override fun retain() { refs.incrementAndGet() }
  override fun release() { if (refs.decrementAndGet() == 0) done?.run() }
}

/** Keeps the size of the last frame given to its observer. */
class VideoSource {
  @Volatile var lastWidth = 0; @Volatile var lastHeight = 0
  /**
   * Only records each frame's size, unlike WebRTC, whose source observer passes frames on to the
   * native source and its tracks.
   */
  val capturerObserver = object : CapturerObserver {
    override fun onCapturerStarted(ok: Boolean) {}
    override fun onCapturerStopped() {}
    override fun onFrameCaptured(frame: VideoFrame) { lastWidth = frame.buffer.width; lastHeight = frame.buffer.height }
  }
  fun dispose() {}
}

open class MediaStreamTrack(private val id: String) { fun id() = id }
class VideoTrack(id: String, val source: VideoSource) : MediaStreamTrack(id)

interface VideoCapturer {
  fun initialize(helper: SurfaceTextureHelper?, ctx: Context?, obs: CapturerObserver?)
  fun startCapture(width: Int, height: Int, fps: Int)
  fun stopCapture()
  fun changeCaptureFormat(width: Int, height: Int, fps: Int)
  fun dispose()
  fun isScreencast(): Boolean
}

interface CameraVideoCapturer : VideoCapturer {
  interface CameraEventsHandler
  interface CameraSwitchHandler { fun onCameraSwitchDone(frontCamera: Boolean); fun onCameraSwitchError(error: String?) }
  fun switchCamera(h: CameraSwitchHandler?, id: String)
}

class CameraEnumerationAndroid {
  class CaptureFormat(val width: Int, val height: Int, val framerate: FramerateRange) {
    class FramerateRange(val min: Int, val max: Int)
  }
}

class Camera2Enumerator(ctx: Context) {
  private val cm = ctx.getSystemService(CameraManager::class.java)!!
  private fun ch(id: String) = if (id in deviceNames) cm.getCameraCharacteristics(id) else null
  val deviceNames: Array<String> get() = cm.cameraIdList
  fun isFrontFacing(id: String) = ch(id)?.get(CC.LENS_FACING) == CC.LENS_FACING_FRONT
  fun isBackFacing(id: String) = ch(id)?.get(CC.LENS_FACING) == CC.LENS_FACING_BACK

  /** YUV_420_888 output sizes; fps x1000 from the AE target ranges, else 30. */
  fun getSupportedFormats(id: String): List<CaptureFormat>? {
    val c = ch(id) ?: return null
    val r = c.get(CC.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.takeIf { it.isNotEmpty() }
    val f = CaptureFormat.FramerateRange((r?.minOf { it.lower } ?: 30) * 1000, (r?.maxOf { it.upper } ?: 30) * 1000)
    return c.get(CC.SCALER_STREAM_CONFIGURATION_MAP)?.getOutputSizes(ImageFormat.YUV_420_888).orEmpty().map { CaptureFormat(it.width, it.height, f) }
  }

  /**
   * Gives null for an id the camera manager does not list and ignores the events handler, unlike
   * WebRTC, which builds a Camera2Capturer for any name and passes it the handler.
   */
  fun createCapturer(id: String, h: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? = if (id in deviceNames) Capturer(id) else null

  /** A daemon thread gives the observer blank frames of the asked size, about fps a second. */
  private inner class Capturer(@Volatile var id: String) : CameraVideoCapturer {
    var obs: CapturerObserver? = null; var t: Thread? = null
    @Volatile var on = false
    @Volatile var fmt = Triple(0, 0, 30)
    override fun initialize(helper: SurfaceTextureHelper?, ctx: Context?, obs: CapturerObserver?) { this.obs = obs }
    override fun changeCaptureFormat(width: Int, height: Int, fps: Int) { fmt = Triple(width, height, fps.coerceAtLeast(1)) }
    override fun startCapture(width: Int, height: Int, fps: Int) {
      changeCaptureFormat(width, height, fps)
      if (on) return
      on = true
      // Reports a start at once, without opening any camera.
      obs?.onCapturerStarted(true)
      t = thread(isDaemon = true, name = "camera") {
        while (on) {
          val (x, y, r) = fmt
          val f = VideoFrame(NV21Buffer(ByteArray(x * y * 3 / 2), x, y, null), 0, System.nanoTime())
          obs?.onFrameCaptured(f); f.release()
          try { Thread.sleep(1000L / r) } catch (e: InterruptedException) {}
        }
      }
    }
    override fun stopCapture() {
      val x = t ?: return
      on = false; t = null; x.interrupt(); x.join()
      obs?.onCapturerStopped()
    }
    override fun dispose() = stopCapture()
    override fun isScreencast() = false
    override fun switchCamera(h: CameraVideoCapturer.CameraSwitchHandler?, id: String) {
      if (id in deviceNames) { this.id = id; h?.onCameraSwitchDone(isFrontFacing(id)) } else h?.onCameraSwitchError("no camera $id")
    }
  }
}
