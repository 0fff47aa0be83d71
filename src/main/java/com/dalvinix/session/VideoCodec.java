/*
 * Holds one video payload from an SDP rtpmap attribute: parse reads it and getRtpmap writes it
 * back in the same form. equals and hashCode use only the payload type and the clock rate, so two
 * codecs that differ only in encoding name are equal.
 */
package com.dalvinix.session;

public final class VideoCodec {
	private int payloadType;
	private String encodingName;
	private int clockRate;
	
	private VideoCodec(int payloadType, String encodingName, int clockRate) {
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
	
	@Override
	public final boolean equals(Object object) {
		VideoCodec otherVc = (VideoCodec) object;
		return payloadType == otherVc.payloadType && clockRate == otherVc.clockRate;
	}
	
	@Override
	public final int hashCode() {
		return 31 * payloadType + clockRate;
	}
	
	/**
	 * Removes any rtpmap: prefix, then splits on a space and then on a slash: 96 H264/90000 gives
	 * 96, H264 and 90000, and any further /field is ignored. Any failure, such as a missing part
	 * or a non-numeric number, returns null rather than throwing.
	 */
	public static VideoCodec parse(String rtpMapAttribute) {
		try	{
			rtpMapAttribute = rtpMapAttribute.replace("rtpmap:", "");
			
			String payloadType = rtpMapAttribute.split(" ")[0];
			String encodingName = rtpMapAttribute.split(" ")[1].split("/")[0];
			String clockRate = rtpMapAttribute.split(" ")[1].split("/")[1];
			return new VideoCodec(Integer.parseInt(payloadType), encodingName, Integer.parseInt(clockRate));
		} catch (Exception e) {
			return null;
		}
	}
}
