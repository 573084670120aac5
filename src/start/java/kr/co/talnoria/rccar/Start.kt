/*
 * Runs the app as a scripted demo under Robolectric. It starts the stub CarServer, grants
 * permissions, adds a back camera and an attached ESP, and sets up MainActivity. It then reads one
 * action per line from the input file and replays each against the screen, the USB rig or the
 * server's controller. While time passes it prints new rccar log lines and any change of the
 * status headline; at the end it destroys the activity and closes the server.
 */
package kr.co.talnoria.rccar

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbManager
import android.widget.TextView
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.junit.Test
import org.junit.runner.RunWith
import stub.server.CarServer

/**
 * The README's start: MainActivity under Robolectric with the stand-ins, playing the actions of
 * -Dstart.input for -Dstart.seconds and printing the log, the status and what the controller gets.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    /**
     * Unset, blank or unexpanded ${...} property values count as absent.
     */
    private fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() && !it.startsWith("\${") }

    @Test fun run() {
        val server = CarServer()
        val code = server.newCode()
        println("server ${server.url}, pairing code $code")
        shadowOf(Rig.ctx as android.app.Application).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        Rig.backCamera()
        Rig.attach(Rig.esp)
        server.controller.onReceive = { println("controller got: $it") }
        val ac = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = ac.get()
        var logged = 0
        var status = ""
        // Prints only log entries past the last printed index, and the status only when it has
        // changed.
        val show = {
            val logs = ShadowLog.getLogsForTag("rccar")
            while (logged < logs.size) println("log: " + logs[logged++].msg)
            val now = a.findViewById<TextView>(R.id.statusTitle).text.toString() + " / " + a.findViewById<TextView>(R.id.statusSub).text
            if (now != status) { status = now; println("status: $now") }
        }
        // Plays in slices of at most 100 ms, printing after each; e.g. 250 runs 100, 100 and 50,
        // and zero or less runs nothing.
        val play = { ms: Long -> var left = ms; while (left > 0) { Rig.run(minOf(left, 100)); show(); left -= 100 } }
        val lines = prop("start.input")?.let { File(it).readLines() } ?: emptyList()
        // The deadline is fixed before the script runs, so time spent on actions counts against
        // start.seconds, which defaults to 10.
        val end = System.currentTimeMillis() + (prop("start.seconds")?.toLong() ?: 10) * 1000
        for (raw in lines) {
            // Text after # is a comment, and {server} and {code} become the stub's URL and the
            // fresh pairing code, e.g. "code {server} {code}" fills both into the code dialog.
            val line = raw.substringBefore('#').trim().replace("{server}", server.url).replace("{code}", code)
            if (line.isEmpty()) continue
            println("> $line")
            // The first word is the action; the rest, possibly empty, is its argument.
            val (act, arg) = line.split(' ', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            // For uvc, attach plugs the camera in without permission, and any word other than
            // attach or detach updates its permission flag: only grant sets it to true.
            when (act) {
                "wait" -> play(arg.toLong())
                "tap" -> a.findViewById<android.view.View>(a.resources.getIdentifier(arg, "id", a.packageName)).performClick()
                "ok" -> ShadowAlertDialog.getLatestAlertDialog()?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
                "cancel" -> ShadowAlertDialog.getLatestAlertDialog()?.getButton(AlertDialog.BUTTON_NEGATIVE)?.performClick()
                "usb" -> if (arg == "attach") Rig.attach(Rig.esp) else Rig.detach(Rig.esp)
                "uvc" -> when (arg) {
                    "attach" -> Rig.attach(Rig.uvc, granted = false)
                    "detach" -> Rig.detach(Rig.uvc)
                    else -> shadowOf(a.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(Rig.uvc, arg == "grant")
                }
                "code" -> arg.split(' ').let { Rig.enterCode(a, it[0], it.getOrElse(1) { "" }) }
                "scan" -> {
                    a.findViewById<android.view.View>(R.id.scanBtn).performClick()
                    val asked = shadowOf(a).nextStartedActivityForResult
                    shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", arg))
                }
                "revoke" -> server.tokens.forEach { server.revoke(it) }
                "drop" -> server.drop()
                "join" -> server.controller.join()
                "leave" -> server.controller.leave()
                "ctl" -> server.controller.ctl(arg)
                "cfg" -> server.controller.cfg(arg)
                "png" -> png(a, arg)
                else -> println("unknown action: $line")
            }
            // Each action is followed by 100 ms of play so its effects show up in the output.
            play(100)
        }
        // If the script already ran past the deadline, the remaining time is negative and nothing
        // more is played.
        play(end - System.currentTimeMillis())
        prop("start.png")?.let { png(a, it) }
        // Calling finish before destroy makes isFinishing true, so onDestroy also stops
        // CarService.
        a.finish(); ac.pause().stop().destroy()
        show()
        server.close()
    }

    private fun png(a: Activity, path: String) {
        val v = a.window.decorView
        // Draws the current decor view into an ARGB bitmap of the same size and writes it as a PNG
        // at full quality.
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        File(path).outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved $path")
    }
}
