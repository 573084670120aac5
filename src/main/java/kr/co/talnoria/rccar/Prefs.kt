/*
 * Keeps the server URL, device token, car identity and camera settings in the private preferences
 * file "rccar". Each property reads or writes one key and saves it with apply. The registration
 * check needs both the server and the token to be set, and clearing the registration leaves the
 * server and camera settings in place.
 */
package kr.co.talnoria.rccar

import android.content.Context

class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("rccar", Context.MODE_PRIVATE)
    var server: String
        get() = sp.getString("server", "") ?: ""
        set(v) = sp.edit().putString("server", v).apply()
    /** 기기 토큰 */
    var deviceToken: String
        get() = sp.getString("token", "") ?: ""
        set(v) = sp.edit().putString("token", v).apply()
    var carName: String
        get() = sp.getString("carName", "") ?: ""
        set(v) = sp.edit().putString("carName", v).apply()
    /**
     * Reads 0 when no car ID is stored.
     */
    var carId: Int
        get() = sp.getInt("carId", 0)
        set(v) = sp.edit().putInt("carId", v).apply()
    /** 선택된 카메라 ID */
    var camId: String
        get() = sp.getString("camId", "") ?: ""
        set(v) = sp.edit().putString("camId", v).apply()
    /** 캡처 해상도 "WxH@FPS" */
    var camFormat: String
        get() = sp.getString("camFormat", "640x480@30") ?: "640x480@30"
        set(v) = sp.edit().putString("camFormat", v).apply()
    /** 카메라 화면 회전(도) */
    var camRot: Int
        get() = sp.getInt("camRot", 0)
        set(v) = sp.edit().putInt("camRot", v).apply()

    /**
     * A stored car name or ID does not count on its own.
     */
    val registered: Boolean get() = server.isNotEmpty() && deviceToken.isNotEmpty()

    /** 등록 정보(토큰·차량 이름·차량 ID) 삭제 */
    fun clearRegistration() {
        // All three keys are removed in one edit.
        sp.edit().remove("token").remove("carName").remove("carId").apply()
    }

    companion object {
        /** 사용자가 도메인만 적어도 동작하도록 https:// 보정 */
        fun normalize(s: String): String {
            var v = s.trim().trimEnd('/')
            if (v.isEmpty()) return v
            if (!v.startsWith("http://") && !v.startsWith("https://")) v = "https://$v"
            return v
        }
    }
}
