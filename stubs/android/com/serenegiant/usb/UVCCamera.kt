// Stand-in of the UVC camera driver: gray NV21 frames of the preview size, ~30 per second.
package com.serenegiant.usb

import android.graphics.SurfaceTexture
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

fun interface IFrameCallback { fun onFrame(frame: ByteBuffer) }

class USBMonitor { class UsbControlBlock }

class UVCCamera(private val name: String) {
  private var y = 0
  @Volatile private var cb: IFrameCallback? = null
  @Volatile private var t: Thread? = null

  fun setPreviewSize(w: Int, h: Int, format: Int) {
    require(w to h in sizesOf(name)) { "unsupported size ${w}x$h" }
    y = w * h
  }
  fun setFrameCallback(c: IFrameCallback?, pixelFormat: Int) { cb = c }
  /**
   * Empty here, so nothing is drawn to the texture; the real driver renders the preview onto it.
   */
  fun setPreviewTexture(st: SurfaceTexture?) {}
  fun startPreview() {
    if (t != null) return
    val y = y
    val th = Thread {
      val f = ByteArray(y * 3 / 2).apply { fill(-128, y, size) }
      var n = 0
      while (t === Thread.currentThread()) {
        Thread.sleep(33)
        f.fill((n++ * 4).toByte(), 0, y)
        if (t === Thread.currentThread()) cb?.onFrame(ByteBuffer.wrap(f))
      }
    }
    th.isDaemon = true; t = th; th.start() // t is set before the loop reads it
  }
  fun stopPreview() {
    val o = t ?: return
    t = null
    if (o !== Thread.currentThread()) o.join(2000)
  }
  fun destroy() { stopPreview(); cb = null }

  companion object {
    // sizes offered, by deviceName
    val sizes = ConcurrentHashMap<String, List<Pair<Int, Int>>>()
    private val defaultSizes = listOf(1920 to 1080, 1280 to 720, 640 to 480)
    fun sizesOf(deviceName: String) = sizes[deviceName] ?: defaultSizes
  }
}
