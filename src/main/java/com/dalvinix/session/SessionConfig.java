/*
 * Holds one account's SIP settings together with its current challenge state, and turns them into
 * From/To headers and digest headers. After a challenge, setAuthRealm and setAuthNonce store the
 * realm and nonce, and setInviteUri stores the INVITE target. All three must be set before
 * createAuthorizationHeader or createInviteAuthorizationHeader reads them. prepare clears the
 * realm and nonce, so it must run before these are stored, never after. Both header builders go
 * through fillDigest and the static digestResponse, which MessageSender also calls directly.
 */
package com.dalvinix.session;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;

/**
 * The account and ports of one SIP session: user name, password and display name, the server host
 * and port, the first local SIP port to bind, the local media port, the codecs, and the realm and
 * nonce of the last digest challenge. Builds the From/To headers and the digest Authorization
 * headers (RFC 2617, MD5, no qop) from them.
 */
public final class SessionConfig {
	private final String username;
	private final String serverHost;
	private final String password;
	private final int serverPort;
	private int sipPort;
	private String displayName;
	/** The local RTP port; the call code sets and reads it both as local port and as audio port. */
	private int audioPort;
	/**
	 * Starts empty. setCodecs swaps in the caller's own list object, so later changes the caller
	 * makes to that list show up here.
	 */
	private List<AudioCodec> audioCodecs = new ArrayList<AudioCodec>();
	/**
	 * There is no setter: unless a caller adds to the list getVideoCodecs returns, it stays empty.
	 */
	private List<VideoCodec> videoCodecs = new ArrayList<VideoCodec>();
	private String authRealm;
	private String authNonce;
	/** The request-URI of the last INVITE, which its digest must cover. */
	private String inviteUri;

	public SessionConfig(String username, String serverHost, String password, int serverPort, int sipPort, String displayName) {
		this.username = username;
		this.serverHost = serverHost;
		this.password = password;
		this.serverPort = serverPort;
		this.sipPort = sipPort;
		this.displayName = displayName;
	}

	public final void setCodecs(List<AudioCodec> codecs) {
		audioCodecs = codecs;
	}

	public final List<AudioCodec> getAudioCodecs() {
		return audioCodecs;
	}

	public final List<VideoCodec> getVideoCodecs() {
		return videoCodecs;
	}

	public final void setLocalPort(int port) {
		audioPort = port;
	}

	public final int getLocalPort() {
		return audioPort;
	}

	public final void setAudioPort(int port) {
		audioPort = port;
	}

	public final int getAudioPort() {
		return audioPort;
	}

	/**
	 * Both video port getters always return 0.
	 */
	public final int getVideoPort() {
		return 0;
	}

	public final int getVideoRtcpPort() {
		return 0;
	}

	/**
	 * Fills what was left unset: the display name falls back to the user name, and no challenge
	 * from an earlier session is kept.
	 */
	public final void prepare() {
		if (displayName == null || displayName.length() == 0) {
			displayName = username;
		}
		// After this, the header builders have no realm or nonce to answer with until setAuthRealm
		// and setAuthNonce run again.
		authRealm = null;
		authNonce = null;
	}

	public final String getUserName() {
		return username;
	}

	/**
	 * Returns the same value as getUserName.
	 */
	public final String getUsername() {
		return username;
	}

	public final String getPassword() {
		return password;
	}

	public final String getDisplayName() {
		return displayName;
	}

	public final String getServerHost() {
		return serverHost;
	}

	public final int getServerPort() {
		return serverPort;
	}

	public final int getSipPort() {
		return sipPort;
	}

	public final void setSipPort(int port) {
		sipPort = port;
	}

	/**
	 * Always returns false.
	 */
	public final boolean isRegistrationDisabled() {
		return false;
	}

	public final void setAuthRealm(String realm) {
		authRealm = realm;
	}

	public final void setAuthNonce(String nonce) {
		authNonce = nonce;
	}

	public final void setInviteUri(String uri) {
		inviteUri = uri;
	}

	/**
	 * From: "displayName" &lt;sip:username@serverHost&gt;;tag=...
	 */
	public final FromHeader createFromHeader(AddressFactory addressFactory, HeaderFactory headerFactory) throws ParseException {
		Address address = addressFactory.createAddress(addressFactory.createSipURI(username, serverHost));
		address.setDisplayName(displayName);
		// The tag is the bit pattern of a random double in hex, so every From header built here
		// gets a new tag. For example, 0.5 has the bits 0x3fe0000000000000, which gives the tag
		// "3fe0000000000000".
		return headerFactory.createFromHeader(address, Long.toHexString(Double.doubleToLongBits(Math.random())));
	}

	/**
	 * To: &lt;sip:username@serverHost&gt;, the address REGISTER binds.
	 */
	public final ToHeader createToHeader(AddressFactory addressFactory, HeaderFactory headerFactory) throws ParseException {
		return headerFactory.createToHeader(addressFactory.createAddress(addressFactory.createSipURI(username, serverHost)), null);
	}

	/**
	 * Answers the stored WWW-Authenticate challenge for REGISTER, whose request-URI is
	 * sip:username@serverHost:serverPort.
	 */
	public final AuthorizationHeader createAuthorizationHeader(HeaderFactory headerFactory) throws ParseException {
		AuthorizationHeader header = headerFactory.createAuthorizationHeader("Digest");
		// User 1001 on host h with port 5060 gives sip:1001@h:5060. This uri must match the
		// request-URI the REGISTER is sent with, because the server hashes that URI.
		fillDigest(header, "REGISTER", "sip:" + username + "@" + serverHost + ":" + serverPort);
		return header;
	}

	/**
	 * Answers the stored Proxy-Authenticate challenge for the INVITE to inviteUri.
	 */
	public final ProxyAuthorizationHeader createInviteAuthorizationHeader(HeaderFactory headerFactory) throws ParseException {
		ProxyAuthorizationHeader header = headerFactory.createProxyAuthorizationHeader("Digest");
		// inviteUri must first be set through setInviteUri for this same INVITE; prepare does not
		// clear it.
		fillDigest(header, "INVITE", inviteUri);
		return header;
	}

	/**
	 * The header's "uri" parameter and the hashed uri are always the same value, as the server's
	 * check requires.
	 */
	private void fillDigest(AuthorizationHeader header, String method, String uri) throws ParseException {
		header.setUsername(username);
		header.setRealm(authRealm);
		header.setNonce(authNonce);
		header.setParameter("uri", uri);
		header.setAlgorithm("MD5");
		header.setResponse(digestResponse(username, authRealm, password, authNonce, method, uri));
	}

	/**
	 * RFC 2617 without qop: MD5(MD5(user:realm:password):nonce:MD5(method:uri)), in lower-case hex.
	 */
	public static String digestResponse(String user, String realm, String password, String nonce, String method, String uri) {
		// The inner hashes are joined as lower-case hex strings, not raw bytes. The nonce is
		// placed between them without a client nonce or count.
		return md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 makes BigInteger read the digest as unsigned, and %032x pads with leading
			// zeros, so a digest that starts with zero bytes still gives 32 hex characters.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			// Every Java platform must provide MD5 and UTF-8, so this line is not reached with a
			// standard runtime.
			throw new IllegalStateException(e);
		}
	}
}
