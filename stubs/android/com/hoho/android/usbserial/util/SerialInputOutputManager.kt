// Stand-in of the usb-serial read loop: a thread handing each chunk read to the listener.
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort
import java.io.IOException

class SerialInputOutputManager(private val port: UsbSerialPort, private val l: Listener) {
  interface Listener { fun onNewData(data: ByteArray); fun onRunError(e: Exception) }
  @Volatile private var run = false

  fun start() {
    run = true
    Thread {
      val b = ByteArray(4096)
      try {
        while (run) port.read(b, 100).let { if (it > 0 && run) l.onNewData(b.copyOf(it)) }
      } catch (e: IOException) { if (run) { run = false; l.onRunError(e) } }
    }.apply { isDaemon = true }.start()
  }
  fun stop() { run = false }
}
