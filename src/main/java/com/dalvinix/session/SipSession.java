/*
 * Records one call's parties, peer address and media ports, fixed at construction. Only the codec
 * lists and the direction are set afterwards. getCaller extracts the caller's number, and toString
 * joins every field into one line.
 */
package com.dalvinix.session;

import java.net.InetAddress;
import java.util.List;

import javax.sip.address.SipURI;
import javax.sip.address.URI;

/**
 * One call as read from the INVITE or its 200: both parties, the peer's address and SIP port, and
 * the media ports and codecs its SDP offered.
 */
public final class SipSession {
	private final URI from;
	private final URI to;
	private final InetAddress peer;
	private final int sipPort;
	private final int audioPort;
	private final int audioRtcpPort;
	private final int videoPort;
	private final int videoRtcpPort;
	/**
	 * Null until setAudioCodecs runs; until then toString prints "null" here, and the same holds
	 * for videoCodecs.
	 */
	private List<AudioCodec> audioCodecs;
	private List<VideoCodec> videoCodecs;
	/**
	 * False by default, so a session is described as outgoing until setIncoming(true) is called.
	 */
	private boolean incoming;

	public SipSession(URI from, URI to, InetAddress peer, int sipPort, int audioPort, int audioRtcpPort, int videoPort, int videoRtcpPort) {
		this.from = from;
		this.to = to;
		this.peer = peer;
		this.sipPort = sipPort;
		this.audioPort = audioPort;
		this.audioRtcpPort = audioRtcpPort;
		this.videoPort = videoPort;
		this.videoRtcpPort = videoRtcpPort;
	}

	public final void setAudioCodecs(List<AudioCodec> audioCodecs) {
		this.audioCodecs = audioCodecs;
	}

	public final void setVideoCodecs(List<VideoCodec> videoCodecs) {
		this.videoCodecs = videoCodecs;
	}

	public final void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	/**
	 * The caller's number: the user part of the From URI.
	 */
	public final String getCaller() {
		// A non-SIP URI falls back to its whole text, and a null from gives the string "null".
		return from instanceof SipURI ? ((SipURI) from).getUser() : String.valueOf(from);
	}

	@Override
	public final String toString() {
		return (incoming ? "incoming " : "outgoing ") + from + " -> " + to + " peer " + peer + ":" + sipPort
				+ " audio " + audioPort + "/" + audioRtcpPort + " " + audioCodecs
				+ " video " + videoPort + "/" + videoRtcpPort + " " + videoCodecs;
	}
}
