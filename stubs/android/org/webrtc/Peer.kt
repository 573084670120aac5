// Stand-in of org.webrtc (native on Android): peer connections, data channels, SDP/ICE, RTP;
// two connections of this process link when each one's remote o= id is the other's.
package org.webrtc

import android.content.Context
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList as L
import org.webrtc.SessionDescription.Type as T

class PeerConnectionFactory {
  class InitializationOptions {
    fun createInitializationOptions() = this // its own builder
    companion object { fun builder(c: Context?) = InitializationOptions() }
  }
  class Builder {
    /**
     * Both codec factories are ignored here; the library builds its encoders and decoders from
     * them.
     */
    fun setVideoEncoderFactory(f: DefaultVideoEncoderFactory?) = this
    fun setVideoDecoderFactory(f: DefaultVideoDecoderFactory?) = this
    fun createPeerConnectionFactory() = PeerConnectionFactory().also { check(ready) { "not initialized" } }
  }
  /**
   * The configuration, ICE servers included, is ignored here, unlike the library, which uses it
   * for ICE.
   */
  fun createPeerConnection(c: PeerConnection.RTCConfiguration, o: PeerConnection.Observer): PeerConnection? = PeerConnection(o)
  fun createVideoSource(s: Boolean) = VideoSource()
  fun createVideoTrack(id: String, s: VideoSource) = VideoTrack(id, s)
  companion object {
    @Volatile private var ready = false
    fun initialize(o: InitializationOptions) { ready = true }
    fun builder() = Builder()
  }
}

class DefaultVideoEncoderFactory(c: EglBase.Context?, a: Boolean, b: Boolean)
class DefaultVideoDecoderFactory(c: EglBase.Context?)
class MediaConstraints
class MediaStream(val id: String)
class RtpReceiver(private val t: MediaStreamTrack) { fun track() = t }
class IceCandidate(val sdpMid: String, val sdpMLineIndex: Int, val sdp: String)
class SessionDescription(val type: Type, val description: String) { enum class Type { OFFER, PRANSWER, ANSWER } }

class RtpParameters(var degradationPreference: DegradationPreference?, val encodings: List<Encoding>) {
  enum class DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }
  class Encoding { var maxBitrateBps: Int? = null; var minBitrateBps: Int? = null }
}

class RtpSender(private val t: MediaStreamTrack, internal val streams: List<String>) {
  var parameters = RtpParameters(null, listOf(RtpParameters.Encoding())); private set
  fun track() = t
  fun setParameters(p: RtpParameters) = (p.encodings.size == parameters.encodings.size).also { if (it) parameters = p }
}

interface SdpObserver {
  fun onCreateSuccess(sdp: SessionDescription); fun onSetSuccess()
  fun onCreateFailure(e: String?); fun onSetFailure(e: String?)
}

class DataChannel internal constructor(private val label: String, val init: Init) {
  class Init { var ordered = true; var maxRetransmits = -1 }
  class Buffer(val data: ByteBuffer, val binary: Boolean)
  interface Observer { fun onBufferedAmountChange(l: Long); fun onStateChange(); fun onMessage(buffer: Buffer) }
  enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

  @Volatile private var st = State.CONNECTING
  @Volatile private var obs: Observer? = null
  @Volatile internal var other: DataChannel? = null
  fun label() = label
  fun state() = st
  fun registerObserver(o: Observer) { obs = o }
  fun unregisterObserver() { obs = null }
  fun send(b: Buffer): Boolean {
    val o = other?.takeIf { st == State.OPEN } ?: return false
    val a = ByteArray(b.data.remaining()); b.data.duplicate().get(a)
    o.obs?.onMessage(Buffer(ByteBuffer.wrap(a), b.binary)); return true
  }
  internal fun set(s: State) { if (st != State.CLOSED) { st = s; obs?.onStateChange() } }
  fun close() { val o = other; other = null; set(State.CLOSED); o?.close() } // both ends
  fun dispose() = close()
}

class PeerConnection internal constructor(private val obs: Observer) {
  class IceServer(val urls: List<String>) { // its own builder
    var user = ""; var pass = ""
    fun setUsername(s: String) = apply { user = s }
    fun setPassword(s: String) = apply { pass = s }
    fun createIceServer() = this
    companion object { fun builder(urls: List<String>) = IceServer(urls) }
  }
  class RTCConfiguration(val iceServers: List<IceServer>) {
    var sdpSemantics = SdpSemantics.UNIFIED_PLAN
    var continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE
  }
  enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
  enum class ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }
  enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
  enum class IceConnectionState { NEW, CONNECTED, DISCONNECTED, CLOSED }
  enum class IceGatheringState { NEW, GATHERING, COMPLETE }

  interface Observer {
    fun onIceCandidate(c: IceCandidate)
    fun onDataChannel(dc: DataChannel)
    fun onConnectionChange(s: PeerConnectionState) {}
    fun onSignalingChange(s: SignalingState) {}
    fun onIceConnectionChange(s: IceConnectionState) {}
    fun onIceConnectionReceivingChange(b: Boolean) {}
    fun onIceGatheringChange(s: IceGatheringState) {}
    fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
    fun onAddStream(s: MediaStream) {}
    fun onRemoveStream(s: MediaStream) {}
    fun onRenegotiationNeeded() {}
    fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
  }

  private val sid = (1e12 + Math.random() * 9e12).toLong().toString()
  private val chans = L<DataChannel>()
  private val senders = L<RtpSender>()
  @Volatile private var closed = false
  @Volatile private var peer: PeerConnection? = null
  @Volatile private var local: SessionDescription? = null
  @Volatile private var remote: SessionDescription? = null
  /**
   * remoteCandidates is not part of the library's PeerConnection; it lists the candidates that
   * addIceCandidate accepted.
   */
  val remoteCandidates = L<IceCandidate>()

  init { synchronized(all) { all[sid] = this } }

  fun createDataChannel(label: String, i: DataChannel.Init) = DataChannel(label, i).also { chans += it }
  fun addTrack(t: MediaStreamTrack, streamIds: List<String>) = RtpSender(t, streamIds).also { senders += it }
  /**
   * The observer is called before createOffer returns, while the library reports later on its
   * signaling thread. The SDP here holds only o=, m= and mid or label lines, with no ICE
   * credentials, fingerprint or codecs.
   */
  fun createOffer(o: SdpObserver, c: MediaConstraints?) = o.onCreateSuccess(SessionDescription(T.OFFER, sdp(null)))
  fun createAnswer(o: SdpObserver, c: MediaConstraints?) {
    val r = remote?.takeIf { it.type == T.OFFER } ?: return o.onCreateFailure("no remote offer")
    o.onCreateSuccess(SessionDescription(T.ANSWER, sdp(r.description)))
  }

  private fun sdp(offer: String?): String {
    val s = StringBuilder("v=0\r\no=- $sid 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
    val ms = offer?.let { Regex("(?m)^m=(\\w+)").findAll(it).map { m -> m.groupValues[1] }.toList() }
      ?: (senders.map { "video" } + if (chans.isEmpty()) listOf() else listOf("application"))
    ms.forEachIndexed { i, k ->
      val app = k == "application"
      s.append("m=$k 9 ${if (app) "UDP/DTLS/SCTP webrtc-datachannel" else "UDP/TLS/RTP/SAVPF 96"}\r\na=mid:$i\r\n")
      if (app) chans.forEach { s.append("a=label:${it.label()}\r\n") }
    }
    return s.toString()
  }

  fun setLocalDescription(o: SdpObserver, d: SessionDescription) {
    val first = local == null
    if (!apply(d, true)) return o.onSetFailure("bad local ${d.type}")
    o.onSetSuccess()
    // Only one fixed loopback host candidate is reported, once, right after the first local
    // description; the library gathers candidates from network interfaces and ICE servers.
    if (first) obs.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 4${sid.takeLast(4)} typ host"))
    link()
  }

  fun setRemoteDescription(o: SdpObserver, d: SessionDescription) {
    if (!apply(d, false)) return o.onSetFailure("bad remote ${d.type}")
    o.onSetSuccess(); link()
  }

  // an answer needs an offer on the other side
  private fun apply(d: SessionDescription, isLocal: Boolean): Boolean {
    if (closed || sidOf(d) == null || (d.type == T.OFFER) == ((if (isLocal) remote else local)?.type == T.OFFER)) return false
    if (isLocal) local = d else remote = d
    return true
  }

  fun addIceCandidate(c: IceCandidate) = (remote != null && !closed).also { if (it) remoteCandidates += c }

  private fun link() {
    val o = synchronized(all) {
      val o = all[sidOf(remote ?: return)]
      if (peer != null || local == null || o == null || o.peer != null || o.remote?.let { sidOf(it) } != sid) return
      peer = o; o.peer = this; o
    }
    val ps = listOf(this to o, o to this)
    for ((l, b) in listOf(chans.toList() to o, o.chans.toList() to this)) for (c in l) {
      val d = DataChannel(c.label(), c.init); c.other = d; d.other = c
      b.chans += d; b.obs.onDataChannel(d)
    }
    for ((a, b) in ps) for (s in a.senders) b.obs.onAddTrack(RtpReceiver(s.track()), s.streams.map { MediaStream(it) }.toTypedArray())
    for ((p) in ps) {
      p.chans.forEach { it.set(DataChannel.State.OPEN) }
      p.obs.onConnectionChange(PeerConnectionState.CONNECTED)
    }
  }

  fun close() {
    if (closed) return
    closed = true
    synchronized(all) { all.remove(sid) }
    chans.forEach { it.close() }
    peer?.let { peer = null; it.peer = null; it.obs.onConnectionChange(PeerConnectionState.DISCONNECTED) }
  }
  fun dispose() = close()

  companion object {
    private val all = HashMap<String, PeerConnection>()
    private fun sidOf(d: SessionDescription) = Regex("^v=0\r?\no=\\S+ (\\d+) ").find(d.description)?.groupValues?.get(1)
  }
}
