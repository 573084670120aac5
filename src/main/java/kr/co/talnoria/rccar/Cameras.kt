package kr.co.talnoria.rccar

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.Camera2Enumerator

/** WebRTC 가 노출하는 카메라 열람 — 전면/후면/외장 + 카메라별 해상도/FPS 목록.
 *  코덱·비트레이트 제외, 프레임(w/h/fps)만 노출. 카메라마다 제공 형식이 다름 — 기기가 지원하는
 *  걸 있는 그대로 보여줌. */
object Cameras {

    /** 제공 형식 한 항목 — 프레임(해상도/FPS)만, 픽셀포맷·코덱 없음. */
    data class Format(val w: Int, val h: Int, val fps: Int)

    /** {cameras:[{id,facing,label,lens,focal,formats:[{w,h,fps}] }]} — id 는 WebRTC 디바이스명. */
    fun list(ctx: Context): JSONObject {
        // The camera manager reads lens details, while the Camera2 enumerator supplies the ids and
        // formats, so every listed id is a WebRTC device name.
        val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val en = Camera2Enumerator(ctx)
        val arr = JSONArray()
        for (id in en.deviceNames) {
            // A camera whose characteristics can't be read is left out of the list entirely rather
            // than failing the whole listing.
            val ch = try { cm.getCameraCharacteristics(id) } catch (e: Exception) { continue }
            val facing = when (ch.get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_FRONT -> "front"
                CameraCharacteristics.LENS_FACING_BACK -> "back"
                CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
                else -> "unknown"
            }
            // With several focal lengths, the shortest is used. It is null when the key is absent,
            // which leaves lens empty and focal as JSON null.
            val focal = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull()
            val fmts = JSONArray()
            // Formats outside 240..1920 are dropped, and same-size entries merge. WebRTC gives
            // framerates times 1000, so a max of 60000 becomes 60, then capped to 30.
            for (f in formats(en, id)) fmts.put(JSONObject().put("w", f.w).put("h", f.h).put("fps", f.fps))
            arr.put(JSONObject()
                .put("id", id)
                .put("facing", facing)
                .put("label", label(ctx, facing, focal, id))
                .put("lens", lens(facing, focal))
                .put("focal", focal?.toDouble() ?: JSONObject.NULL)
                .put("formats", fmts))
        }
        // UVC 외장 카메라 — 알려진 해상도 중 긴 변 1920 이하만, 30fps 로.
        for (d in UvcCapturer.devices(ctx)) {
            val fmts = JSONArray()
            // An unknown device id gives no sizes, so formats is empty and sizes_known is false.
            val sizes = (UvcCapturer.knownSizes[UvcCapturer.id(d)] ?: emptyList()).filter { maxOf(it.first, it.second) <= 1920 }
            for ((w, h) in sizes) fmts.put(JSONObject().put("w", w).put("h", h).put("fps", 30))
            val granted = UvcCapturer.hasPermission(ctx, d)
            arr.put(JSONObject()
                .put("id", UvcCapturer.id(d))
                .put("facing", "usb")
                .put("label", UvcCapturer.label(ctx, d) + if (granted) "" else " " + ctx.getString(R.string.usb_need_perm))
                .put("name", UvcCapturer.name(d))
                .put("permission", granted)
                // 알려진 해상도 목록이 있는지 여부.
                .put("sizes_known", sizes.isNotEmpty())
                .put("focal", JSONObject.NULL).put("formats", fmts))
        }
        val result = JSONObject().put("cameras", arr)
        // SDK 30+ 면 동시 사용 가능한 카메라 집합도 함께 — 한 번에 열 수 있는 카메라 조합을 안다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val combos = JSONArray()
            // If the concurrent query throws, an empty array is still reported.
            try { for (set in cm.concurrentCameraIds) combos.put(JSONArray(set.toList())) } catch (_: Exception) {}
            result.put("concurrent", combos)
        }
        return result
    }

    /** 긴 변 1920 이하·짧은 변 240 이상 형식만 — 해상도별 최대 FPS(30 상한), 면적 내림차순. */
    fun formats(en: Camera2Enumerator, id: String): List<Format> =
        (en.getSupportedFormats(id) ?: emptyList())
            .filter { maxOf(it.width, it.height) <= 1920 && minOf(it.width, it.height) >= 240 }
            .groupBy { it.width to it.height }
            .map { (wh, fs) -> Format(wh.first, wh.second, minOf(30, fs.maxOf { it.framerate.max / 1000 })) }
            .sortedByDescending { it.w * it.h }

    /** 후면 카메라 렌즈 종류 — 초점거리 기준 휴리스틱. */
    private fun lens(facing: String, focal: Float?): String {
        // Only back cameras are classified. For example, a focal of 2.2 gives ultrawide, 4.5 gives
        // main and 7.0 gives tele.
        if (facing != "back" || focal == null) return ""
        return when {
            focal < 3.0f -> "ultrawide"
            focal > 6.0f -> "tele"
            else -> "main"
        }
    }

    /** 카메라 라벨 — 방향 + (후면이면) 렌즈 종류 + (#id). */
    private fun label(ctx: Context, facing: String, focal: Float?, id: String): String {
        val base = ctx.getString(when (facing) {
            "front" -> R.string.cam_front
            "back" -> R.string.cam_back
            "external" -> R.string.cam_external
            else -> R.string.cam_generic
        })
        val lensTag = when (lens(facing, focal)) {
            "ultrawide" -> " " + ctx.getString(R.string.cam_ultrawide)
            "tele" -> " " + ctx.getString(R.string.cam_tele)
            "main" -> " " + ctx.getString(R.string.cam_main)
            else -> ""
        }
        // The id keeps same-facing cameras apart, e.g. two back lenses with the same tag.
        return "$base$lensTag (#$id)"
    }

    /** 연결 시작 시 쓸 카메라 id 고르기 — 저장값이 있고 여전히 유효하면 그것, 아니면 후면→첫 번째. */
    fun pick(ctx: Context, saved: String): String? {
        val en = Camera2Enumerator(ctx)
        val names = en.deviceNames.toList()
        // An empty saved value means no preference. A saved id that is no longer listed, including
        // a UVC id, falls through to the default.
        if (saved.isNotEmpty() && saved in names) return saved
        // Returns null when no Camera2 device exists.
        return names.firstOrNull { en.isBackFacing(it) } ?: names.firstOrNull()
    }
}
