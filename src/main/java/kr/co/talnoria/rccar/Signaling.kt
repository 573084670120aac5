/*
 * Keeps a WebSocket open to the server's /ws/device endpoint, sends the token as an auth message
 * when the socket opens, and hands each incoming JSON message to the Listener on the main thread.
 * A call to start stores the server and token and connects. A "hello" reply marks the link as
 * connected and resets the retry delay, and "auth_failed" turns off reconnecting. When a socket
 * closes or fails, dropped runs on the main thread and, while running is still set, schedules
 * another connect after a delay that doubles up to 10 seconds. A call to stop clears running,
 * cancels pending handler work and closes the socket.
 */
package kr.co.talnoria.rccar

import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 시그널 서버(/ws/device) WebSocket 클라이언트. 인증 후 메시지를 주고받는다.
 * 끊기면 지수 백오프로 재연결. 메인스레드로 결과를 전달한다.
 */
class Signaling(
    private val http: OkHttpClient,
    private val listener: Listener,
) {
    interface Listener {
        fun onConnection(connected: Boolean)
        fun onAuthFailed()
        fun onSignal(msg: JSONObject)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var ws: WebSocket? = null
    private var server = ""
    private var token = ""
    private var running = false

    /** 소켓이 인증까지 끝나 살아 있는지. */
    @Volatile var connected: Boolean = false
        private set
    /**
     * This is the reconnect delay in milliseconds: successive drops wait 2000, 4000 and 8000 ms,
     * then 10000 ms each time after that.
     */
    private var backoff = 2000L

    companion object {
        /** 연결 유지용 ping 과 Accept-Language 헤더를 넣은 OkHttpClient. */
        fun client(): OkHttpClient = OkHttpClient.Builder()
            .pingInterval(15, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("Accept-Language", Locale.getDefault().toLanguageTag())
                        .build()
                )
            }
            .build()
    }

    fun start(server: String, token: String) {
        this.server = server
        this.token = token
        running = true
        connect()
    }

    fun stop() {
        running = false
        connected = false
        // Removes every pending post on this handler, queued reconnects and listener calls alike,
        // so no connect() runs after stop.
        handler.removeCallbacksAndMessages(null)
        ws?.close(1000, "bye")
        ws = null
    }

    fun send(msg: JSONObject) {
        // Before start or after stop, ws is null and the message is dropped rather than queued.
        ws?.send(msg.toString())
    }

    private fun connect() {
        if (!running) return
        // WebSocket 스킴은 ws/wss 변환.
        val url = server.replaceFirst("http://", "ws://").replaceFirst("https://", "wss://") +
            "/ws/device"
        val req = Request.Builder().url(url).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().put("t", "auth").put("token", token).toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not valid JSON is ignored without telling the listener.
                val msg = try { JSONObject(text) } catch (_: Exception) { return }
                when (msg.optString("t")) {
                    "hello" -> {
                        // Only auth_failed returns early, so hello also reaches onSignal below.
                        connected = true
                        backoff = 2000L
                        handler.post { listener.onConnection(true) }
                    }
                    "auth_failed" -> {
                        running = false // 재연결 안 함
                        handler.post { listener.onAuthFailed() }
                        return
                    }
                }
                // auth_failed 외의 메시지는 메인스레드에서 리스너로 전달.
                handler.post { listener.onSignal(msg) }
            }

            // Handled on the main thread, after connect() has stored this socket in ws.
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { handler.post { dropped(webSocket) } }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { handler.post { dropped(webSocket) } }
        })
    }

    private fun dropped(w: WebSocket) {
        // After stop sets ws to null, late callbacks from the closed socket also return here, so
        // no reconnect or onConnection(false) follows.
        if (w != ws) return // 이미 다른 소켓으로 교체됨
        connected = false
        handler.post { listener.onConnection(false) }
        if (running) {
            handler.postDelayed({ connect() }, backoff)
            backoff = (backoff * 2).coerceAtMost(10_000L)
        }
    }
}
