/*
 * Names the callee of an outgoing call and builds the To header for it from the user and host.
 */
package com.dalvinix.session;

import java.text.ParseException;

import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;

/**
 * The far end of an outgoing call: the dialled number (user part) at the SIP host. Without an own
 * port the INVITE goes to the server port of the session config.
 */
public final class CallParams {
	private final String user;
	private final String host;
	/**
	 * The value -1 means no own port, since hasPort only counts values above 0. The field is
	 * private and nothing here assigns it after this, so hasPort is false and getPort returns -1
	 * for every instance.
	 */
	private int port = -1;

	/**
	 * The byte argument is ignored.
	 */
	public CallParams(String user, String host, byte unused) {
		this.user = user;
		this.host = host;
	}

	public final String getUser() {
		return user;
	}

	public final String getHost() {
		return host;
	}

	public final boolean hasPort() {
		return port > 0;
	}

	public final int getPort() {
		return port;
	}

	/**
	 * To: &lt;sip:user@host&gt;, without a tag.
	 */
	public final ToHeader createToHeader(AddressFactory addressFactory, HeaderFactory headerFactory) throws ParseException {
		// The tag is null, so the header carries none; the far end adds its own tag in its
		// response.
		return headerFactory.createToHeader(addressFactory.createAddress(addressFactory.createSipURI(user, host)), null);
	}
}
