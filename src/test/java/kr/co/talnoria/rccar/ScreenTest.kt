package kr.co.talnoria.rccar

import android.widget.TextView
import com.hoho.android.usbserial.driver.EspBoard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Test fun stopButtonWritesStopToTheEsp() {
        Rig.attach(Rig.esp)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Rig.run(500) { a.esp.fw.isNotEmpty() }
        a.findViewById<android.view.View>(R.id.stopBtn).performClick()
        Rig.run(200)
        assertTrue(EspBoard.of(Rig.esp).received.contains("STOP"))
        assertEquals(a.getString(R.string.st_reg_title), a.findViewById<TextView>(R.id.statusTitle).text)
    }
}
