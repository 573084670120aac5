// Stand-in of the UVC camera library's client (USB events, permission) and camera.
package com.jiangdg.ausbc

import android.content.*
import android.hardware.usb.*
import android.os.*
import com.jiangdg.ausbc.callback.*
import com.jiangdg.ausbc.callback.ICameraStateCallBack.State
import com.jiangdg.ausbc.camera.bean.*
import com.serenegiant.usb.*
import java.util.concurrent.CopyOnWriteArrayList

class MultiCameraClient(private val ctx: Context, private val cb: IDeviceConnectCallBack?) {
  private val usb = ctx.getSystemService(UsbManager::class.java)!!

  fun register() {
    ctx.registerReceiver(object : BroadcastReceiver() {
      override fun onReceive(c: Context, i: Intent) {
        val d = i.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
        if (i.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) cb?.onAttachDev(d) else cb?.onDetachDec(d)
      }
    }, IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED).apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) },
      Context.RECEIVER_EXPORTED)
  }

  // false if the device is not attached
  fun requestPermission(d: UsbDevice): Boolean {
    if (!usb.deviceList.containsKey(d.deviceName)) return false
    Handler(Looper.getMainLooper()).post {
      if (usb.hasPermission(d)) cb?.onConnectDev(d, USBMonitor.UsbControlBlock()) else cb?.onCancelDev(d)
    }
    return true
  }

  class Camera(ctx: Context, val device: UsbDevice) {
    private var mUvcCamera: UVCCamera? = null
    private var mPreviewSize: PreviewSize? = null
    private var state: ICameraStateCallBack? = null
    private val data = CopyOnWriteArrayList<IPreviewDataCallBack>()
    private val frameCallBack = IFrameCallback { b ->
      val a = ByteArray(b.remaining()).also { b.get(it) }
      for (c in data) c.onPreviewData(a, IPreviewDataCallBack.DataFormat.NV21)
    }

    /**
     * Empty here, so the control block is dropped and openCamera works from the device name alone;
     * in the library the camera keeps the block and opens the device through it.
     */
    fun setUsbControlBlock(c: USBMonitor.UsbControlBlock?) {}
    fun setCameraStateCallBack(c: ICameraStateCallBack?) { state = c }
    fun addPreviewDataCallBack(c: IPreviewDataCallBack) { data.add(c) }
    fun getAllPreviewSizes(ratio: Double? = null) = UVCCamera.sizesOf(device.deviceName)
      .filter { ratio == null || Math.abs(it.first - it.second * ratio) < 1 }.map { PreviewSize(it.first, it.second) }
    fun getPreviewSize() = mPreviewSize

    // The requested size if offered, else the first
    fun openCamera(view: Any?, req: CameraRequest) {
      try {
        val all = getAllPreviewSizes()
        val s = all.find { it.width == req.previewWidth && it.height == req.previewHeight } ?: all.first()
        mPreviewSize = s
        mUvcCamera = UVCCamera(device.deviceName).apply {
          setPreviewSize(s.width, s.height, 1)
          setFrameCallback(frameCallBack, 5)
          setPreviewTexture(view as? android.graphics.SurfaceTexture)
          startPreview()
        }
      } catch (e: Exception) { state?.onCameraState(this, State.ERROR, e.message); return }
      state?.onCameraState(this, State.OPENED, null)
    }
    fun closeCamera() { mUvcCamera?.destroy(); mUvcCamera = null }
  }
}
