/*
 * Drives one JAIN SIP stack for the app: start binds a listening point and provider, register and
 * invite build and send REGISTER and INVITE requests, and the response helpers answer an incoming
 * INVITE. The fields hold one call's shared state: clientTransaction for the last outgoing request
 * (read by authorize and sendCancel), serverTransaction for the incoming INVITE, dialog for ACK
 * and BYE, and a cseqCounter that register, invite and sendMessage raise. start must run before
 * any sending method, because they use the provider, listening point, config and IPs it sets, and
 * reset clears the call state between calls. buildSdp writes the local offer or answer from
 * config, and createSession reads a peer's SDP into a SipSession.
 */
package com.dalvinix.session;

import gov.nist.javax.sdp.fields.SessionNameField;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.message.Response;
import javax.sip.ListeningPoint;
import com.lorsarix.xmpp.XMPPJNI;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class SipManager {
	private static String TAG = SipManager.class.getSimpleName();

	private javax.sip.address.AddressFactory addressFactory = null;
	private javax.sip.message.MessageFactory messageFactory = null;
	private HeaderFactory headerFactory = null;
	private javax.sip.SipProvider sipProvider = null;
	private javax.sip.ListeningPoint listeningPoint = null;
	/**
	 * The stack and the three factories are made once in the constructor; the provider and
	 * listening point are replaced on each start.
	 */
	private javax.sip.SipStack sipStack = null;

	private SessionConfig config = null;
	/**
	 * Server transaction of the incoming INVITE, created by whichever of trying, ringing, answer,
	 * decline or requestTerminated runs first and reused by the others until reset.
	 */
	private javax.sip.ServerTransaction serverTransaction = null;
	/**
	 * Transaction of the most recent outgoing request; authorize reads its request's Expires and
	 * sendCancel cancels its request.
	 */
	private javax.sip.ClientTransaction clientTransaction = null;
	/**
	 * Set by invite from its client transaction or from outside by setDialog; sendAck and sendBye
	 * need it non-null.
	 */
	private javax.sip.Dialog dialog = null;
	/**
	 * Call-ID kept across an INVITE and its authorized resend, because invite only makes a new one
	 * for the REGISTER action; register uses its own local Call-ID and leaves this field alone.
	 */
	private javax.sip.header.CallIdHeader callIdHeader = null;
	/**
	 * CSeq for outgoing requests, raised before each use, so after reset the first request carries
	 * 1.
	 */
	private long cseqCounter = 0;

	/**
	 * Copied from config by start, and only when a public IP is known and a port was bound.
	 */
	private int localPort;
	/**
	 * Read from the native layer in start; privateIp goes into Via, Contact, SDP origin and SDP
	 * connection.
	 */
	private String privateIp;
	private String publicIp;

	private static SipManager instance;

	/**
	 * Builds the stack and the factories once. The user agent is set as the message factory's
	 * default so that every request it creates carries it; a ParseException there only prints its
	 * trace.
	 */
	private SipManager() throws javax.sip.PeerUnavailableException {
		javax.sip.SipFactory sipFactory = javax.sip.SipFactory.getInstance();
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "GrooVeIP");

		sipStack = sipFactory.createSipStack(properties);
		headerFactory = sipFactory.createHeaderFactory();
		addressFactory = sipFactory.createAddressFactory();
		messageFactory = sipFactory.createMessageFactory();

		List<String> userAgent = Arrays.asList(new String[]{"GrooVe IP - Android"});
		try {
			((gov.nist.javax.sip.message.MessageFactoryExt) messageFactory).setDefaultUserAgentHeader(headerFactory.createUserAgentHeader(userAgent));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebinds the stack for a configuration: drops any earlier listening point and provider, then
	 * tries up to 50 ports upward from config's SIP port and keeps the first that binds, writing
	 * it back to config. For example, with SIP port 5060 taken, 5061 is bound and config then
	 * reports 5061. The provider is created only when the public IP is non-empty and a port was
	 * bound. Otherwise XMPPRegistered is called with 0 and 4 when no port was bound, or with 0 and
	 * 5 when the public IP is null or empty. Every exception is swallowed, so callers get no
	 * error.
	 */
	public final void start(SessionConfig config, String transport) {
		try {
			this.config = config;
			publicIp = XMPPJNI.XMPPGetPublicIP();
			privateIp = XMPPJNI.XMPPGetPrivateIP();

			new StringBuilder("Public / Private IP addresses are ").append(publicIp).append(" / ").append(privateIp);

			// Releases what an earlier start created, so that this call binds afresh.
			if (listeningPoint != null) {
				sipStack.deleteListeningPoint(listeningPoint);
			}

			if (sipProvider != null) {
				sipStack.deleteSipProvider(sipProvider);
			}

			boolean isListening = false;
			int startPort = config.getSipPort();
			// Ports startPort through startPort + 49 inclusive.
			for (int port = startPort; port < (startPort + 50); port++) {
				try {
					this.listeningPoint = sipStack.createListeningPoint("0.0.0.0", port, transport);
					isListening = true;
					config.setSipPort(port);
					break;
				} catch (javax.sip.InvalidArgumentException e) {
					// try with next port
				}
			}

			if (publicIp != null && !publicIp.equals("")) {
				if (isListening) {
					localPort = config.getSipPort();
					sipProvider = sipStack.createSipProvider(listeningPoint);
				} else {
					XMPPJNI.XMPPRegistered(0, 4);
				}
			} else {
				XMPPJNI.XMPPRegistered(0, 5);
			}
		} catch (Exception e) {
		}
	}

	public final String getPublicIp() {
		return publicIp;
	}

	public final String getPrivateIp() {
		return privateIp;
	}

	public final SessionConfig getConfig() {
		return config;
	}

	/**
	 * Sends a heartbeat to the configured server host and port through the listening point; does
	 * nothing until start has bound one.
	 */
	public final void keepAlive() throws IOException {
		if (listeningPoint != null) {
			((gov.nist.javax.sip.ListeningPointExt) listeningPoint).sendHeartbeat(config.getServerHost(), config.getServerPort());
		}
	}

	/**
	 * Creates the single instance on first use; synchronized so that concurrent first calls build
	 * only one stack. Later calls never rebuild it, so new settings go through start.
	 */
	public static synchronized SipManager getInstance() throws javax.sip.PeerUnavailableException {
		if (instance == null) {
			instance = new SipManager();
		}

		return instance;
	}

	public final javax.sip.SipProvider getSipProvider() {
		return sipProvider;
	}

	public final SessionConfig getCallConfig() {
		return config;
	}

	/**
	 * Hands the response, the current client transaction, the configured credentials and the
	 * header factory to MessageSender, then sends the request of the transaction it returns. That
	 * transaction becomes the current one, so a later authorize or sendCancel acts on it. Any
	 * Throwable, including one from a null result, is swallowed.
	 */
	public final void sendMessage(javax.sip.message.Response message) {
		try {
			cseqCounter++;
			clientTransaction = MessageSender.send(message, clientTransaction, sipProvider, config.getUsername(), config.getPassword(),headerFactory);
			clientTransaction.sendRequest();
		} catch (Throwable e) {
		}
	}

	/**
	 * Builds and sends a REGISTER to the configured server with a new Call-ID, the next CSeq and a
	 * Via with rport built from privateIp and localPort. Unregister actions send Expires 0 with a
	 * wildcard Contact, which drops all bindings. The other actions send a Contact of
	 * username@privateIp:localPort that expires after 3600 seconds. Both AUTHORIZATION actions
	 * also add config's Authorization header. The sent transaction replaces clientTransaction,
	 * which authorize reads when the server challenges.
	 */
	public final void register(RegisterAction action) throws javax.sip.InvalidArgumentException, javax.sip.SipException, ParseException {
		FromHeader fromHeader = config.createFromHeader(addressFactory, headerFactory);
		ToHeader toHeader = config.createToHeader(addressFactory, headerFactory);

		javax.sip.address.SipURI requestURI = addressFactory.createSipURI(config.getUsername(), config.getServerHost());
		requestURI.setPort(config.getServerPort());

		List<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
		ViaHeader viaHeader = headerFactory.createViaHeader(privateIp, localPort, listeningPoint.getTransport(), null);
		// The rport parameter asks the server to answer to the source port it actually saw.
		viaHeader.setRPort();
		viaHeaders.add(viaHeader);

		javax.sip.header.CallIdHeader callIdHeader = sipProvider.getNewCallId();
		// Example: after reset the first REGISTER gets CSeq 1 and its authorized resend gets CSeq
		// 2, even though the resend has a new Call-ID.
		cseqCounter++;
		javax.sip.header.CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(cseqCounter, "REGISTER");
		MaxForwardsHeader maxForwardsHeader = headerFactory.createMaxForwardsHeader(70);

		javax.sip.message.Request request = messageFactory.createRequest(requestURI, "REGISTER", callIdHeader, cSeqHeader, fromHeader, toHeader, viaHeaders, maxForwardsHeader);

		if (action.equals(RegisterAction.UNREGISTER) || action.equals(RegisterAction.UNREGISTER_AUTHORIZATION)) {
			request.addHeader(headerFactory.createExpiresHeader(0));
			request.addHeader(headerFactory.createContactHeader());
		} else {
			javax.sip.address.SipURI uri = addressFactory.createSipURI(config.getUsername(), privateIp);
			uri.setPort(localPort);
			javax.sip.address.Address address = addressFactory.createAddress(uri);
			address.setDisplayName(config.getDisplayName());
			javax.sip.header.ContactHeader contactHeader = headerFactory.createContactHeader(address);
			// Registration lifetime asked for, in seconds.
			contactHeader.setExpires(3600);
			request.addHeader(contactHeader);
		}

		if (action.equals(RegisterAction.AUTHORIZATION) || action.equals(RegisterAction.UNREGISTER_AUTHORIZATION)) {
			request.addHeader(config.createAuthorizationHeader(headerFactory));
		}

		this.clientTransaction = sipProvider.getNewClientTransaction(request);
		this.clientTransaction.sendRequest();
	}

	/**
	 * Answers a 401 to the last REGISTER with the realm and nonce already stored in config. An
	 * unregister (Expires 0) is sent again as an unregister.
	 */
	public final void authorize(javax.sip.message.Response response) throws javax.sip.InvalidArgumentException, javax.sip.SipException, ParseException {
		// Reads the request of clientTransaction, so no other request may have been sent since the
		// REGISTER being challenged; the response argument itself is not read.
		javax.sip.header.ExpiresHeader expires = clientTransaction.getRequest().getExpires();
		register(expires != null && expires.getExpires() == 0 ? RegisterAction.UNREGISTER_AUTHORIZATION : RegisterAction.AUTHORIZATION);
	}

	public static SipSession createSession(javax.sip.message.Message request, javax.sdp.SessionDescription sdp) throws UnknownHostException, javax.sdp.SdpException {
		FromHeader fromHeader = (FromHeader) request.getHeader("From");
		ToHeader toHeader = (ToHeader) request.getHeader("To");

		javax.sip.header.ContactHeader contactHeader = (javax.sip.header.ContactHeader) request.getHeader("Contact");
		// Without a Contact the string is empty, no colon is found and the port becomes 5060.
		String contact = contactHeader != null ? contactHeader.getAddress().getURI().toString() : "";

		int atIndex = contact.indexOf('@');
		String host = (atIndex >= 0 ? contact.substring(atIndex + 1) : contact).split(";")[0];

		int peerAudioPort = 0;
		int peerAudioRtcpPort = 0;
		int peerVideoPort = 0;
		int peerVideoRtcpPort = 0;
		List<AudioCodec> audioCodecs = new LinkedList<AudioCodec>();
		List<VideoCodec> videoCodecs = new LinkedList<VideoCodec>();

		Vector<javax.sdp.MediaDescription> mediaDescriptions = sdp.getMediaDescriptions(false);
		if (mediaDescriptions != null) {
			for (javax.sdp.MediaDescription mediaDescription : mediaDescriptions) {
				// Matched by substring, and a media line that is neither audio nor video is
				// ignored.
				if (mediaDescription.getMedia().getMediaType().contains("audio")) {
					peerAudioPort = mediaDescription.getMedia().getMediaPort();
					Vector<javax.sdp.Attribute> attributes = mediaDescription.getAttributes(false);
					if (attributes != null) {
						for (javax.sdp.Attribute attribute : attributes) {
							if (attribute.getName() != null && attribute.getName().contains("rtpmap")) {
								try {
									audioCodecs.add(AudioCodec.parse(attribute.getValue()));
								} catch (Exception ignore) {
									// skip unparsable attribute
								}
							} else if (attribute.getName() != null && attribute.getName().contains("rtcp")) {
								try	{
									// An rtcp value that is not a bare number is skipped, leaving
									// that RTCP port at 0.
									peerAudioRtcpPort = Integer.parseInt(attribute.getValue());
								} catch (Exception ignore)
								{
									// skip unparsable attribute
								}
							}
						}
					}
				} else if (mediaDescription.getMedia().getMediaType().contains("video")) {
					peerVideoPort = mediaDescription.getMedia().getMediaPort();
					Vector<javax.sdp.Attribute> attributes = mediaDescription.getAttributes(false);

					if (attributes != null) {
						for (javax.sdp.Attribute attribute : attributes) {
							if (attribute.getName() != null && attribute.getName().contains("rtpmap")) {
								try {
									videoCodecs.add(VideoCodec.parse(attribute.getValue()));
								} catch (Exception ignore) {
									// skip unparsable attribute
								}
							} else if (attribute.getName() != null && attribute.getName().contains("rtcp"))	{
								try	{
									peerVideoRtcpPort = Integer.parseInt(attribute.getValue());
								} catch (Exception ignore) {
									// skip unparsable attribute
								}
							}
						}
					}
				}
			}
		}

		SipSession session;
		int colonIndex = host.indexOf(':');
		if (colonIndex >= 0) {
			String portStr = host.substring(colonIndex + 1).split(":")[0];
			int port;
			try {
				port = Integer.parseInt(portStr);
			} catch (NumberFormatException e) {
				port = ListeningPoint.PORT_5060;
			}
			if (port < 1 || port > 65535) {
				port = ListeningPoint.PORT_5060;
			}

			// Resolved through InetAddress.getByName, which may do a DNS lookup when the
			// connection line holds a name.
			InetAddress address = InetAddress.getByName(sdp.getConnection().getAddress());
			session = new SipSession(fromHeader.getAddress().getURI(), toHeader.getAddress().getURI(), address, port, peerAudioPort, peerAudioRtcpPort, peerVideoPort, peerVideoRtcpPort);
		} else {
			InetAddress address = InetAddress.getByName(sdp.getConnection().getAddress());
			session = new SipSession(fromHeader.getAddress().getURI(), toHeader.getAddress().getURI(), address, ListeningPoint.PORT_5060, peerAudioPort, peerAudioRtcpPort, peerVideoPort, peerVideoRtcpPort);
		}

		session.setAudioCodecs(audioCodecs);
		session.setVideoCodecs(videoCodecs);

		new StringBuilder("SipSession created: ").append(session.toString());
		return session;
	}

	/**
	 * Sends 180 Ringing in the call's server transaction, creating it from this request only if no
	 * earlier response did. The stack refuses a second server transaction for the same request, so
	 * the responses to one INVITE must share this one.
	 */
	public final void ringing(javax.sip.message.Request request) throws javax.sip.SipException, ParseException, javax.sip.InvalidArgumentException {
		javax.sip.message.Response response = messageFactory.createResponse(Response.RINGING, request);
		
		if (serverTransaction == null) {
			serverTransaction = sipProvider.getNewServerTransaction(request);
		}
		
		this.serverTransaction.sendResponse(response);
	}
	
	/**
	 * Sends 100 Trying through the same shared, lazily created server transaction as ringing.
	 */
	public final void trying(javax.sip.message.Request request) throws javax.sip.SipException, ParseException, javax.sip.InvalidArgumentException {
		javax.sip.message.Response response = messageFactory.createResponse(Response.TRYING, request);
		
		if (serverTransaction == null) {
			serverTransaction = sipProvider.getNewServerTransaction(request);
		}
		
		this.serverTransaction.sendResponse(response);
	}

	/**
	 * Acknowledges the 2xx to the INVITE through the dialog. createAck takes the INVITE's CSeq,
	 * and cseqCounter holds it only while no request since the INVITE has raised the counter.
	 */
	public final void sendAck() throws javax.sip.InvalidArgumentException, javax.sip.SipException {
		javax.sip.message.Request ackRequest = dialog.createAck(cseqCounter);

		dialog.sendAck(ackRequest);
	}

	/**
	 * Replies 200 OK. With no transaction given, it adds a Contact for this client and an SDP
	 * answer built from the request's offer, then sends through the stored server transaction,
	 * creating it if needed. With a transaction given, it sends a bare 200, with no Contact or
	 * body, through that transaction and leaves the field unchanged.
	 */
	public final void answer(javax.sip.message.Request request, javax.sip.ServerTransaction serverTransaction) throws javax.sdp.SdpException, javax.sip.SipException, ParseException, javax.sip.InvalidArgumentException {
		javax.sip.message.Response response = messageFactory.createResponse(Response.OK, request);

		if (serverTransaction == null) {
			javax.sip.address.SipURI uri = addressFactory.createSipURI(config.getUsername(), privateIp);
			uri.setPort(localPort);
			javax.sip.address.Address address = addressFactory.createAddress(uri);
			address.setDisplayName(config.getDisplayName());
			javax.sip.header.ContactHeader contactHeader = headerFactory.createContactHeader(address);
			contactHeader.setExpires(3600);
			response.addHeader(contactHeader);

			javax.sip.header.ContentTypeHeader contentType = headerFactory.createContentTypeHeader("application", "sdp");
			// buildSdp parses this request's body, so the INVITE must carry an SDP offer.
			response.setContent(buildSdp(request).toString(), contentType);
			if (this.serverTransaction == null) {
				this.serverTransaction = sipProvider.getNewServerTransaction(request);
			}

			this.serverTransaction.sendResponse(response);
		} else {
			serverTransaction.sendResponse(response);
		}
	}

	public final void setDialog(javax.sip.Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * Ends the call in its dialog. The BYE's transaction stays in a local, so clientTransaction
	 * keeps the earlier one, and cseqCounter is not raised because the dialog sets the BYE's CSeq.
	 */
	public final void sendBye() throws javax.sip.SipException {
		javax.sip.message.Request byeRequest = dialog.createRequest("BYE");

        javax.sip.ClientTransaction clientTransaction = sipProvider.getNewClientTransaction(byeRequest);
		dialog.sendRequest(clientTransaction);
	}

	/**
	 * Needs an earlier send, then cancels that request in a new client transaction.
	 */
	public final void sendCancel() throws javax.sip.SipException {
		// Afterwards clientTransaction holds the CANCEL, not the cancelled request.
		javax.sip.message.Request request = clientTransaction.createCancel();

		clientTransaction = sipProvider.getNewClientTransaction(request);
		clientTransaction.sendRequest();
	}

	/**
	 * Sends an INVITE with an SDP offer to the user and host in cParams. The request URI takes the
	 * configured server port unless cParams has its own, and rport is requested only when it has
	 * none. REGISTER starts a new Call-ID and other actions reuse the stored one, so an
	 * AUTHORIZATION resend keeps the Call-ID, gets a higher CSeq and adds config's invite
	 * Authorization header. The new transaction and its dialog replace the stored ones.
	 */
	public final void invite(CallParams cParams, RegisterAction action) throws javax.sdp.SdpException, javax.sip.InvalidArgumentException, javax.sip.SipException, ParseException {
		FromHeader fromHeader = config.createFromHeader(addressFactory, headerFactory);
		ToHeader toHeader = cParams.createToHeader(addressFactory, headerFactory);

		javax.sip.address.SipURI requestURI = addressFactory.createSipURI(cParams.getUser(), cParams.getHost());
		requestURI.setPort(config.getServerPort());

		if (cParams.hasPort()) {
			requestURI.setPort(cParams.getPort());
		}

		List<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
		ViaHeader newViaHeader = headerFactory.createViaHeader(privateIp, this.localPort,listeningPoint.getTransport(), null);
		if (!cParams.hasPort()) {
			newViaHeader.setRPort();
		}

		viaHeaders.add(newViaHeader);

		final int audioPort = XMPPJNI.XMPPGetAudioPort();
		// buildSdp reads this port for the audio media line and puts port + 1 in its rtcp
		// attribute, so it must be stored first.
		config.setAudioPort(audioPort);

		// After reset, only a REGISTER action gives the request a Call-ID.
		if (action.equals(RegisterAction.REGISTER)) {
			callIdHeader = sipProvider.getNewCallId();
		}

		cseqCounter++;

		javax.sip.header.CSeqHeader cSeqHeader = headerFactory.createCSeqHeader(cseqCounter,"INVITE");
		MaxForwardsHeader maxForwardsHeader = headerFactory.createMaxForwardsHeader(70);

		javax.sip.message.Request request = messageFactory.createRequest(requestURI, "INVITE", callIdHeader, cSeqHeader, fromHeader, toHeader, viaHeaders, maxForwardsHeader);
		// The invitation stays open for up to 120 seconds.
		request.setExpires(headerFactory.createExpiresHeader(120));

		javax.sip.address.SipURI uri = addressFactory.createSipURI(config.getUsername(), privateIp);
		uri.setPort(localPort);
		javax.sip.address.Address address = addressFactory.createAddress(uri);
		address.setDisplayName(config.getDisplayName());

		javax.sip.header.ContactHeader contactHeader = headerFactory.createContactHeader(address);
		request.addHeader(contactHeader);

		if (action.equals(RegisterAction.AUTHORIZATION)) {
			// Stored before config builds the invite Authorization header on the next line.
			config.setInviteUri(requestURI.toString());
			request.addHeader(config.createInviteAuthorizationHeader(headerFactory));
		}

		javax.sip.header.ContentTypeHeader contentTypeHeader = headerFactory.createContentTypeHeader("application", "sdp");

		request.setContent(buildSdp(null), contentTypeHeader);

		this.clientTransaction = sipProvider.getNewClientTransaction(request);
		this.clientTransaction.sendRequest();

		// Kept for sendAck and sendBye.
		this.dialog = clientTransaction.getDialog();
	}

	public final void decline(javax.sip.message.Request request) throws javax.sip.SipException, ParseException, javax.sip.InvalidArgumentException {
		// 603 Decline, through the shared server transaction.
		javax.sip.message.Response response = messageFactory.createResponse(Response.DECLINE, request);
		
		if (serverTransaction == null) {
			serverTransaction = sipProvider.getNewServerTransaction(request);
		}

        serverTransaction.sendResponse(response);
	}

	/** 487 Request Terminated for an INVITE its caller cancelled. */
	public final void requestTerminated(javax.sip.message.Request request) throws javax.sip.SipException, ParseException, javax.sip.InvalidArgumentException {
		// Sent through the stored INVITE server transaction, not through a transaction of the
		// CANCEL.
		javax.sip.message.Response response = messageFactory.createResponse(Response.REQUEST_TERMINATED, request);

		if (serverTransaction == null) {
			serverTransaction = sipProvider.getNewServerTransaction(request);
		}

        serverTransaction.sendResponse(response);
	}

	public final void busyHere(javax.sip.message.Request request) throws javax.sip.SipException, ParseException, javax.sip.InvalidArgumentException {
		// 486 Busy Here; neither stored transaction is changed.
		javax.sip.message.Response response = messageFactory.createResponse(Response.BUSY_HERE, request);
		
		// Its own transaction: the field still holds the call in progress.
        sipProvider.getNewServerTransaction(request).sendResponse(response);
	}

	/**
	 * Builds the local SDP. For an offer (null request), a random session id below 100000000 also
	 * serves as the version, and the session name is call. For an answer, the id, version and name
	 * are copied from the request's offer. Origin and connection use privateIp. An audio section
	 * is added only when config has audio codecs, and a video section only when it has video
	 * codecs. Each lists payload types, rtpmap lines, sendrecv and an rtcp port, so with no codecs
	 * the SDP has no media lines.
	 */
	private javax.sdp.SessionDescription buildSdp(javax.sip.message.Request request) throws javax.sdp.SdpException {
		long sessionId, sessionVersion;
		String sessionName;
		javax.sdp.SdpFactory.getInstance();
		final javax.sdp.SessionDescription sdpMessage = javax.sdp.SdpFactory.getInstance().createSessionDescription();

		if (request == null) {
			sessionId = (long) (100000000 * Math.random());
			sessionVersion = sessionId;
			sessionName = "call";
		} else {
			javax.sdp.SdpFactory.getInstance();
			// Decodes the body with the platform's default charset.
			String sdpContent = new String(request.getRawContent());
			javax.sdp.SessionDescription offer = javax.sdp.SdpFactory.getInstance().createSessionDescription(sdpContent);
			sessionId = offer.getOrigin().getSessionId();
			sessionVersion = offer.getOrigin().getSessionVersion();
			sessionName = offer.getSessionName().getValue();
		}

		gov.nist.javax.sdp.fields.OriginField origin = new gov.nist.javax.sdp.fields.OriginField();
		origin.setUsername(config.getDisplayName());
		origin.setSessionId(sessionId);
		origin.setSessionVersion(sessionVersion);
		origin.setNetworkType("IN");
		origin.setAddressType("IP4");
		origin.setAddress(privateIp);
		
		SessionNameField sessionNameParam = new SessionNameField();
		sessionNameParam.setValue(sessionName);
		
		gov.nist.javax.sdp.fields.ConnectionField connection = new gov.nist.javax.sdp.fields.ConnectionField();
		connection.setNetworkType("IN");
		connection.setAddressType("IP4");
		connection.setAddress(privateIp);

		// Holds each section as its MediaField followed by its attribute list, in that order.
		Vector mediaDescriptions = new Vector();
		if (config.getAudioCodecs().size() > 0) {
			gov.nist.javax.sdp.fields.MediaField mediaDescriptionAudio = new gov.nist.javax.sdp.fields.MediaField();
			mediaDescriptionAudio.setMediaType("audio");
			int audioPort = config.getAudioPort();
			mediaDescriptionAudio.setMediaPort(audioPort);
			mediaDescriptionAudio.setProtocol("RTP/AVP");

			Vector<String> audioFormats = new Vector<String>();
			for (AudioCodec ac : config.getAudioCodecs()) {
				// The format list and the rtpmap lines follow config's codec order, so the first
				// codec is listed first.
				audioFormats.add("" + ac.getPayloadType());
			}
			mediaDescriptionAudio.setMediaFormats(audioFormats);

			gov.nist.javax.sdp.fields.SDPObjectList attributeList = new gov.nist.javax.sdp.fields.SDPObjectList();
			for (AudioCodec ac : config.getAudioCodecs()) {
				gov.nist.javax.sdp.fields.AttributeField attribute = new gov.nist.javax.sdp.fields.AttributeField();
				attribute.setName("rtpmap");
				attribute.setValue(ac.getRtpmap());
				attributeList.add(attribute);
			}

			gov.nist.javax.sdp.fields.AttributeField attributeSendRecv = new gov.nist.javax.sdp.fields.AttributeField();
			attributeSendRecv.setValue("sendrecv");
			attributeList.add(attributeSendRecv);

			gov.nist.javax.sdp.fields.AttributeField rtcpAttribute = new gov.nist.javax.sdp.fields.AttributeField();
			rtcpAttribute.setName("rtcp");
			// RTCP on the next port: audio port 40000 gives rtcp 40001.
			rtcpAttribute.setValue(String.valueOf(audioPort + 1));
			attributeList.add(rtcpAttribute);

			mediaDescriptions.add(mediaDescriptionAudio);
			mediaDescriptions.add(attributeList);
		}
		
		if (config.getVideoCodecs().size() > 0) {
			gov.nist.javax.sdp.fields.MediaField mediaDescriptionVideo = new gov.nist.javax.sdp.fields.MediaField();
			mediaDescriptionVideo.setMediaType("video");
			mediaDescriptionVideo.setMediaPort(config.getVideoPort());
			mediaDescriptionVideo.setProtocol("RTP/AVP");

			Vector<String> videoFormats = new Vector<String>();
			for (VideoCodec vc : config.getVideoCodecs()) {
				videoFormats.add("" + vc.getPayloadType());
			}
			mediaDescriptionVideo.setMediaFormats(videoFormats);

			gov.nist.javax.sdp.fields.SDPObjectList attributeList = new gov.nist.javax.sdp.fields.SDPObjectList();
			for (VideoCodec vc : config.getVideoCodecs()) {
				gov.nist.javax.sdp.fields.AttributeField attribute = new gov.nist.javax.sdp.fields.AttributeField();
				attribute.setName("rtpmap");
				attribute.setValue(vc.getRtpmap());
				attributeList.add(attribute);
			}

			gov.nist.javax.sdp.fields.AttributeField attributeSendRecv = new gov.nist.javax.sdp.fields.AttributeField();
			attributeSendRecv.setValue("sendrecv");
			attributeList.add(attributeSendRecv);
			
			gov.nist.javax.sdp.fields.AttributeField rtcpAttribute = new gov.nist.javax.sdp.fields.AttributeField();
			rtcpAttribute.setName("rtcp");
			// Unlike audio, the video RTCP port is taken from config rather than derived from the
			// media port.
			rtcpAttribute.setValue("" + config.getVideoRtcpPort());
			attributeList.add(rtcpAttribute);

			mediaDescriptions.add(mediaDescriptionVideo);
			mediaDescriptions.add(attributeList);
		}

		sdpMessage.setOrigin(origin);
		sdpMessage.setSessionName(sessionNameParam);
		sdpMessage.setConnection(connection);

		sdpMessage.setMediaDescriptions(mediaDescriptions);

		return sdpMessage;
	}

	/**
	 * Clears the call state so that the next call starts fresh: the next request gets CSeq 1,
	 * invite needs REGISTER to get a Call-ID, and the response helpers create a new server
	 * transaction. The stack, provider, config and IPs are kept.
	 */
	public final void reset() {
		serverTransaction = null;
		clientTransaction = null;
		dialog = null;
		callIdHeader = null;
		cseqCounter = 0;
	}
}
