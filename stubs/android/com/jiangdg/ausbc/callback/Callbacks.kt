// Stand-in of the UVC camera library's callbacks.
package com.jiangdg.ausbc.callback

import android.hardware.usb.UsbDevice
import com.jiangdg.ausbc.MultiCameraClient
import com.serenegiant.usb.USBMonitor.UsbControlBlock

interface IDeviceConnectCallBack {
  fun onAttachDev(d: UsbDevice?)
  fun onDetachDec(d: UsbDevice?)
  fun onConnectDev(d: UsbDevice?, ctrl: UsbControlBlock?)
  fun onDisConnectDec(d: UsbDevice?, c: UsbControlBlock?)
  fun onCancelDev(d: UsbDevice?)
}

interface ICameraStateCallBack {
  fun onCameraState(self: MultiCameraClient.Camera, code: State, msg: String?)
  enum class State { OPENED, CLOSED, ERROR }
}

interface IPreviewDataCallBack {
  fun onPreviewData(data: ByteArray?, fmt: DataFormat)
  enum class DataFormat { NV21, RGBA }
}
