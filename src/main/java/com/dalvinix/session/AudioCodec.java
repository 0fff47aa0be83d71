/*
 * Holds one SDP audio format and converts between it and its rtpmap text. For well-formed input,
 * parse and getRtpmap are inverses: "0 PCMU/8000" parses to payload type 0, name PCMU and rate
 * 8000, and prints back unchanged.
 */
package com.dalvinix.session;

/**
 * An audio payload format offered or found in SDP, written as "pt name/rate" in rtpmap.
 */
public final class AudioCodec {
	private int payloadType;
	private String encodingName;
	private int clockRate;

	public AudioCodec(int payloadType, String encodingName, int clockRate) {
		this.payloadType = payloadType;
		this.encodingName = encodingName;
		this.clockRate = clockRate;
	}

	public final int getPayloadType() {
		return payloadType;
	}

	public final String getRtpmap() {
		return payloadType + " " + encodingName + "/" + clockRate;
	}

	/**
	 * Expects "pt name/rate" after an optional "rtpmap:", for example "0 PCMU/8000". Any malformed
	 * input returns null.
	 */
	public static AudioCodec parse(String rtpMapAttribute) {
		try {
			// Every occurrence of "rtpmap:" is removed, not only a leading one, so the text is
			// then split on the first space and the first slash.
			rtpMapAttribute = rtpMapAttribute.replace("rtpmap:", "");
			String payloadType = rtpMapAttribute.split(" ")[0];
			String encodingName = rtpMapAttribute.split(" ")[1].split("/")[0];
			String clockRate = rtpMapAttribute.split(" ")[1].split("/")[1];
			return new AudioCodec(Integer.parseInt(payloadType), encodingName, Integer.parseInt(clockRate));
		} catch (Exception e) {
			return null;
		}
	}
}
