// Stand-in of the usb-serial driver API; EspBoard stands in for the ESP board firmware at the far end.
package com.hoho.android.usbserial.driver

import android.app.ActivityThread
import android.hardware.usb.*
import java.io.IOException
import java.util.concurrent.*

class UsbSerialProber {
  // Drivers come from a vendor id check alone, so any device of the four vendors gets one; the
  // library's default prober matches vendor and product id pairs.
  fun findAllDrivers(m: UsbManager) = m.deviceList.values.mapNotNull { probeDevice(it) }
  // CP210x, CH34x, FTDI, Espressif
  fun probeDevice(d: UsbDevice) = if (d.vendorId in listOf(0x10C4, 0x1A86, 0x0403, 0x303A)) UsbSerialDriver(d) else null
  companion object { fun getDefaultProber() = UsbSerialProber() }
}

class UsbSerialDriver(val device: UsbDevice) { val ports = listOf(UsbSerialPort(device)) }

class UsbSerialPort(private val dev: UsbDevice) {
  private val board = EspBoard.of(dev)
  @Volatile private var open = false

  private fun attached() = ActivityThread.currentApplication().getSystemService(UsbManager::class.java)!!
    .deviceList.containsKey(dev.deviceName)
  private fun check() {
    if (!attached()) board.unplug()
    if (!open || !board.linked) throw IOException("closed or unplugged")
  }
  /**
   * The connection argument is ignored here, whereas the library's port opens through it.
   */
  fun open(c: UsbDeviceConnection?) {
    if (open) throw IOException("already open")
    open = true; board.connect(); check()
  }
  fun setParameters(baud: Int, dataBits: Int, stopBits: Int, parity: Int) = check()
  fun setDTR(v: Boolean) = check()
  fun setRTS(v: Boolean) = check()
  fun write(b: ByteArray, timeoutMs: Int) { check(); board.fromPhone(b) }
  fun read(b: ByteArray, timeoutMs: Int): Int {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
      check()
      b[0] = board.out.poll(20, TimeUnit.MILLISECONDS) ?: continue
      var n = 1
      while (n < b.size) { b[n] = board.out.poll() ?: break; n++ }
      return n
    }
    check(); return 0
  }
  /**
   * Closing a port that is not open does nothing here; the library's port throws an IOException.
   */
  fun close() { if (open) { open = false; board.unplug() } }

  companion object { const val STOPBITS_1 = 1; const val PARITY_NONE = 0 }
}

// The board of one USB device (by name); each port open is a new link.
class EspBoard private constructor() {
  @Volatile var version = "1.0.3"
  val received: MutableList<String> = CopyOnWriteArrayList() // lines the phone wrote
  @Volatile var linked = false; private set
  internal val out = LinkedBlockingQueue<Byte>()
  private val rx = StringBuilder()

  fun send(text: String) /* raw, unasked */ = synchronized(out) { text.toByteArray().forEach { out.add(it) } }
  fun unplug() { linked = false } // reads and writes fail

  internal fun connect() {
    out.clear(); synchronized(rx) { rx.setLength(0) }
    linked = true; send("READY v$version\n")
  }
  internal fun fromPhone(b: ByteArray) = synchronized(rx) {
    rx.append(String(b))
    var i: Int
    while (rx.indexOf("\n").also { i = it } >= 0) {
      val s = rx.substring(0, i).trim(); rx.delete(0, i + 1)
      if (s.isEmpty()) continue
      received.add(s)
      send(when {
        s == "VER" -> "VER $version"
        s == "PING" -> "PONG"
        s == "STOP" || s.matches(Regex("L-?[0-9.]+ R-?[0-9.]+")) -> "OK $s"
        else -> "ERR $s"
      } + "\n")
    }
  }

  companion object {
    private val boards = ConcurrentHashMap<String, EspBoard>()
    fun of(deviceName: String): EspBoard = boards.getOrPut(deviceName) { EspBoard() }
    fun of(d: UsbDevice) = of(d.deviceName)
    fun reset() = boards.clear()
  }
}
