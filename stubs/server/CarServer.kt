// A stand-in of the car server (POST /api/claim, /ws/device signaling) and of a remote controller,
// for tests and the start runner on this JVM only. It is not the real server.
package stub.server

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import kotlin.concurrent.thread
import kr.co.talnoria.rccar.RtcSession
import kr.co.talnoria.rccar.RtcSession.SdpAdapter
import mockwebserver3.*
import mockwebserver3.Dispatcher
import okhttp3.*
import okhttp3.internal.ws.RealWebSocket
import org.json.*
import org.robolectric.RuntimeEnvironment
import org.webrtc.*

class CarServer : Closeable {
    private val web = MockWebServer()
    private val rnd = SecureRandom()
    private val codes = HashMap<String, Long>() // code -> expiry, wall clock ms
    private val issued = HashSet<String>()
    private var nextId = 1
    private var car: WebSocket? = null
    private var carToken: String? = null
    val url: String
    val tokens: Set<String> get() = synchronized(this) { issued.toSet() }
    val controller = Controller { m -> synchronized(this) { car }?.send(m) }

    init {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when (request.url.encodedPath) {
                "/api/claim" -> if (request.method == "POST") claim(request.body?.utf8()) else MockResponse(405)
                "/ws/device" -> MockResponse.Builder().webSocketUpgrade(Device()).build()
                else -> MockResponse(404)
            }
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        url = "http://127.0.0.1:${web.port}"
    }

    @Synchronized fun newCode(ttlMs: Long = 300_000): String {
        var c: String
        do c = "%06d".format(rnd.nextInt(1_000_000)) while (c in codes)
        codes[c] = System.currentTimeMillis() + ttlMs
        return c
    }

    @Synchronized private fun claim(body: String?): MockResponse {
        val code = try { JSONObject(body ?: "").getString("code") } catch (e: Exception) { return MockResponse(400) }
        val exp = codes[code] ?: return MockResponse(403)
        if (System.currentTimeMillis() >= exp) return MockResponse(410)
        codes.remove(code)
        val id = nextId++
        val t = UUID.randomUUID().toString().also { issued += it }
        return MockResponse(body = JSONObject().put("token", t)
            .put("car", JSONObject().put("id", id).put("name", "car-$id")).toString())
    }

    fun revoke(token: String) {
        synchronized(this) { issued.remove(token); if (token != carToken) return }
        drop()
    }

    /** Cuts the car socket like a lost network (a server-side socket has no Call to cancel). */
    fun drop() = kill(synchronized(this) { car.also { car = null; carToken = null } })

    private fun kill(w: WebSocket?) { (w as? RealWebSocket)?.failWebSocket(IOException("dropped"), null) }

    private inner class Device : WebSocketListener() {
        var authed = false
        override fun onMessage(webSocket: WebSocket, text: String) {
            val m = try { JSONObject(text) } catch (e: Exception) { JSONObject() }
            val t = m.optString("t")
            if (!authed) {
                val tok = m.optString("token")
                authed = synchronized(this@CarServer) {
                    (t == "auth" && tok in issued).also { if (it) { car = webSocket; carToken = tok } }
                }
                if (authed) webSocket.send("""{"t":"hello"}""") else {
                    webSocket.send("""{"t":"auth_failed"}""")
                    webSocket.close(1008, "auth_failed")
                    thread(isDaemon = true) { Thread.sleep(500); kill(webSocket) }
                }
            } else if (synchronized(this@CarServer) { car } === webSocket) {
                if (t == "offer") controller.offer(m.optString("sdp"))
                if (t == "candidate") m.optJSONObject("candidate")?.let { controller.candidate(it) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        private fun gone(w: WebSocket) = synchronized(this@CarServer) { if (car === w) { car = null; carToken = null } }
    }

    override fun close() { controller.dispose(); web.close() }
}

/** The remote controller; its peer works on the main looper, as the app's RtcSession does. */
class Controller internal constructor(private val out: (String) -> Unit) {
    private val main by lazy { Handler(Looper.getMainLooper()) }
    @Volatile private var pc: PeerConnection? = null
    private val chans = Collections.synchronizedMap(HashMap<String, DataChannel>())
    private var early: ArrayList<IceCandidate>? = null // the car's candidates until its offer is set
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())
    @Volatile var onReceive: ((String) -> Unit)? = null
    val open get() = listOf("ctl", "cfg").all { chans[it]?.state() == DataChannel.State.OPEN }

    fun join(ice: JSONArray = JSONArray(), ctx: Context = RuntimeEnvironment.getApplication()) {
        dispose()
        early = ArrayList()
        pc = RtcSession.factory(ctx).createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)
        toCar("t" to "join", "ice" to ice)
    }

    fun leave() { toCar("t" to "leave"); dispose() }
    fun ctl(json: String) = send("ctl", json)
    fun cfg(json: String) = send("cfg", json)
    private fun toCar(vararg kv: Pair<String, Any>) = out(JSONObject(mapOf(*kv)).toString())

    private fun send(label: String, s: String) = chans[label]?.takeIf { it.state() == DataChannel.State.OPEN }
        ?.send(DataChannel.Buffer(ByteBuffer.wrap(s.toByteArray()), false)) == true

    internal fun dispose() {
        chans.values.toList().forEach { it.unregisterObserver(); it.close() }
        chans.clear()
        pc?.dispose(); pc = null
    }

    internal fun offer(sdp: String) = main.post {
        val c = pc ?: return@post
        c.setRemoteDescription(object : SdpAdapter() {
            override fun onSetSuccess() {
                flush(c)
                c.createAnswer(object : SdpAdapter() {
                    override fun onCreateSuccess(sdp: SessionDescription) = c.setLocalDescription(object : SdpAdapter() {
                        override fun onSetSuccess() { if (pc === c) toCar("t" to "answer", "sdp" to sdp.description) }
                    }, sdp)
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    internal fun candidate(j: JSONObject) = main.post {
        add(pc ?: return@post, IceCandidate(j.optString("sdpMid"), j.optInt("sdpMLineIndex"), j.optString("candidate")))
    }

    @Synchronized private fun add(c: PeerConnection, ic: IceCandidate) { early?.add(ic) ?: c.addIceCandidate(ic) }
    @Synchronized private fun flush(c: PeerConnection) { early?.forEach { c.addIceCandidate(it) }; early = null }

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) = toCar("t" to "candidate", "candidate" to JSONObject()
            .put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
        override fun onDataChannel(dc: DataChannel) {
            val label = dc.label().also { chans[it] = dc }
            dc.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(l: Long) {}
                override fun onStateChange() {}
                override fun onMessage(buffer: DataChannel.Buffer) {
                    val b = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                    val line = "$label ${String(b)}"
                    received.add(line); onReceive?.invoke(line)
                }
            })
        }
    }
}
