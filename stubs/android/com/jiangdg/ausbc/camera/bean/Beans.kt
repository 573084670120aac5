// Stand-in of the UVC camera library's beans.
package com.jiangdg.ausbc.camera.bean

data class PreviewSize(val width: Int, val height: Int)

class CameraRequest(val previewWidth: Int, val previewHeight: Int) {
  class Builder {
    private var w = 640; private var h = 480
    fun setPreviewWidth(v: Int) = apply { w = v }
    fun setPreviewHeight(v: Int) = apply { h = v }
    fun create() = CameraRequest(w, h)
  }
}
