/*
 * Reads the rotation-vector sensor and, if allowed, GPS and network location. The callbacks turn
 * these into a heading, pitch, roll and best-so-far location, published through volatile fields
 * for readers on other threads. The fields stay null until the first reading, and stop unregisters
 * both sources.
 */
package kr.co.talnoria.rccar

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

/** 회전 벡터 센서(방위·피치·롤) + GPS/네트워크 위치. */
class Sensors(ctx: Context) : SensorEventListener, LocationListener {
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Scratch arrays reused for every sensor event to avoid allocation.
     */
    private val rot = FloatArray(9)
    private val ori = FloatArray(3)

    @Volatile var heading: Float? = null; private set   // 0..360
    @Volatile var location: Location? = null; private set
    @Volatile var pitch: Float? = null; private set     // 도, 전후 기울기
    @Volatile var roll: Float? = null; private set      // 도, 좌우 기울기

    fun start(locationAllowed: Boolean) {
        // Without a rotation-vector sensor, heading, pitch and roll stay null.
        sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sm.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
        if (locationAllowed) {
            // Any exception, such as a missing location permission, is swallowed and location
            // stays null. GPS updates every 1 s and network every 5 s, with no minimum distance.
            try {
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this, Looper.getMainLooper())
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0f, this, Looper.getMainLooper())
            } catch (_: Exception) {}
        }
    }

    fun stop() {
        sm.unregisterListener(this)
        try { lm.removeUpdates(this) } catch (_: Exception) {}
    }

    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rot, e.values)
        SensorManager.getOrientation(rot, ori)
        // Azimuth comes in the range -180 to 180. For example, -90 + 360 = 270, and 90 + 360 =
        // 450, which mod 360 gives 90.
        heading = (Math.toDegrees(ori[0].toDouble()) + 360).mod(360.0).toFloat()
        pitch = Math.toDegrees(ori[1].toDouble()).toFloat()
        roll = Math.toDegrees(ori[2].toDouble()).toFloat()
    }
    override fun onAccuracyChanged(s: Sensor?, a: Int) {}

    override fun onLocationChanged(l: Location) {
        // GPS 값, 더 정확한 값, 또는 기존 값보다 10초 넘게 새로운 값을 채택
        val cur = location
        // A GPS fix always replaces the current one. A network fix with accuracy 20 m against a
        // current 10 m is kept only if it is more than 10 s newer; a smaller accuracy value is
        // better.
        if (cur == null || l.provider == LocationManager.GPS_PROVIDER ||
            l.accuracy <= cur.accuracy || (l.time - cur.time) > 10_000) location = l
    }
    /**
     * Empty stub needed by LocationListener on older API levels.
     */
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(p: String?, s: Int, b: Bundle?) {}
    override fun onProviderEnabled(p: String) {}
    override fun onProviderDisabled(p: String) {}
}
