package com.dalvinix.session;

import com.c.a.a.b.a.a.s;
import com.c.c.b.b.ab;
import com.c.c.b.b.bb;
import com.c.c.b.b.be;
import com.c.c.b.b.w;
import com.c.c.b.b.z;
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

/**
 * Single shared instance that holds one listening point, one provider and at most one server
 * transaction, client transaction and dialog at a time. One cseqCounter is shared by REGISTER,
 * INVITE and sendMessage requests, so each of them moves it forward.
 */
public class SipManager {
	private static String TAG = SipManager.class.getSimpleName();

	private com.c.c.b.a.b_2 addressFactory = null;
	private com.c.c.b.c.b_2 messageFactory = null;
	private z headerFactory = null;
	private com.c.c.b.p sipProvider = null;
	private com.c.c.b.g listeningPoint = null;
	private com.c.c.b.q sipStack = null;

	private SessionConfig config = null;
	private com.c.c.b.l serverTransaction = null;
	private com.c.c.b.a_2 clientTransaction = null;
	private com.c.c.b.b_2 dialog = null;
	private com.c.c.b.b.j callIdHeader = null;
	private long cseqCounter = 0;

	private int localPort;
	private String privateIp;
	private String publicIp;

	private static SipManager instance;

	/**
	 * Private, so the only way to get an instance is getInstance().
	 */
	private SipManager() throws com.c.c.b.i {
		com.c.c.b.n SipFactoryInstance = com.c.c.b.n.a();
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "GrooVeIP");

		sipStack = SipFactoryInstance.a(properties);
		headerFactory = SipFactoryInstance.c();
		addressFactory = SipFactoryInstance.d();
		messageFactory = SipFactoryInstance.b();

		List<String> allowList = Arrays.asList(new String[]{"GrooVe IP - Android"});
		try {
			messageFactory.a(headerFactory.a(allowList));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call first detaches any listening point and provider left from an earlier start, then
	 * binds again. Every exception is swallowed, so failures show only through the XMPPRegistered
	 * codes below.
	 */
	public final void start(SessionConfig config, String transport) {
		try {
			this.config = config;
			publicIp = XMPPJNI.XMPPGetPublicIP();
			privateIp = XMPPJNI.XMPPGetPrivateIP();

			new StringBuilder("Public / Private IP addresses are ").append(publicIp).append(" / ").append(privateIp);

			if (listeningPoint != null) {
				sipStack.b(listeningPoint);
			}

			if (sipProvider != null) {
				sipStack.a(sipProvider);
			}

			boolean isListening = false;
			int startPort = config.getSipPort();
			// Tries at most 50 ports upward from the configured one, for example 5060 through
			// 5109. The first port that binds is written back into config.
			for (int port = startPort; port < (startPort + 50); port++) {
				try {
					this.listeningPoint = sipStack.a("0.0.0.0", port, transport);
					isListening = true;
					config.setSipPort(port);
					break;
				} catch (com.c.c.b.f e) {
					// try with next port
				}
			}

			// The public IP is checked only after binding. A provider exists only when there is a
			// public IP and a port was bound: code 4 means no port was free, code 5 means no
			// public IP.
			if (publicIp != null && !publicIp.equals("")) {
				if (isListening) {
					localPort = config.getSipPort();
					sipProvider = sipStack.a(listeningPoint);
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
	 * Does nothing until start() has bound a listening point.
	 */
	public final void keepAlive() throws IOException {
		if (listeningPoint != null) {
			listeningPoint.a(config.getServerHost(), config.getServerPort());
		}
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized SipManager getInstance() throws com.c.c.b.i {
		if (instance == null) {
			instance = new SipManager();
		}

		return instance;
	}

	public final com.c.c.b.p getSipProvider() {
		return sipProvider;
	}

	public final SessionConfig getCallConfig() {
		return config;
	}

	/**
	 * The counter goes up before the send, even if the send then fails. Any Throwable is dropped,
	 * and clientTransaction takes whatever transaction is returned.
	 */
	public final void sendMessage(com.c.c.b.c.d message) {
		try {
			cseqCounter++;
			clientTransaction = MessageSender.send(message, clientTransaction, sipProvider, config.getUsername(), config.getPassword(),headerFactory);
			clientTransaction.o();
		} catch (Throwable e) {
		}
	}

	/**
	 * Every REGISTER takes a fresh Call-ID from the provider and the next CSeq. The Call-ID field
	 * used by invite() is left untouched.
	 */
	public final void register(RegisterAction action) throws com.c.c.b.f, com.c.c.b.m, ParseException {
		w fromHeader = config.createFromHeader(addressFactory, headerFactory);
		bb toHeader = config.createToHeader(addressFactory, headerFactory);

		com.c.c.b.a.e requestURI = addressFactory.a(config.getUsername(), config.getServerHost());
		requestURI.a(config.getServerPort());

		List<be> viaHeaders = new ArrayList<be>();
		be viaHeader = headerFactory.a(privateIp, localPort, listeningPoint.d());
		viaHeader.o();
		viaHeaders.add(viaHeader);

		// This local variable shadows the field on purpose, so registering does not replace the
		// current call's Call-ID.
		com.c.c.b.b.j callIdHeader = sipProvider.c();
		cseqCounter++;
		com.c.c.b.b.i cSeqHeader = headerFactory.a(cseqCounter, "REGISTER");
		ab maxForwardsHeader = headerFactory.b();

		com.c.c.b.c.c_2 request = messageFactory.a(requestURI, "REGISTER", callIdHeader, cSeqHeader, fromHeader, toHeader, viaHeaders, maxForwardsHeader);

		// The unregister variants carry no Contact. Registering advertises privateIp:localPort
		// with the same 3600 value that answer() uses.
		if (action.equals(RegisterAction.UNREGISTER) || action.equals(RegisterAction.UNREGISTER_AUTHORIZATION)) {
			request.b(headerFactory.a(0));
			request.b(headerFactory.a());
		} else {
			com.c.c.b.a.e uri = addressFactory.a(config.getUsername(), privateIp);
			uri.a(localPort);
			com.c.c.b.a.a_2 address = addressFactory.a(uri);
			address.a(config.getDisplayName());
			com.c.c.b.b.l contactHeader2 = headerFactory.a(address);
			contactHeader2.a(3600);
			request.b(contactHeader2);
		}

		if (action.equals(RegisterAction.AUTHORIZATION) || action.equals(RegisterAction.UNREGISTER_AUTHORIZATION)) {
			request.b(config.createAuthorizationHeader(headerFactory));
		}

		this.clientTransaction = sipProvider.a(request);
		this.clientTransaction.o();
	}

	public static SipSession createSession(com.c.c.b.c.a_2 request, com.c.c.a.p sdp) throws UnknownHostException {
		w fromHeader = (w) request.c("From");
		bb toHeader = (bb) request.c("To");

		com.c.c.b.b.l contactHeader = (com.c.c.b.b.l) request.c("Contact");
		String contact = contactHeader != null ? contactHeader.c().e().toString() : "";

		int atIndex = contact.indexOf('@');
		String host = (atIndex >= 0 ? contact.substring(atIndex + 1) : contact).split(";")[0];

		int peerAudioPort = 0;
		int peerAudioRtcpPort = 0;
		int peerVideoPort = 0;
		int peerVideoRtcpPort = 0;
		List<AudioCodec> audioCodecs = new LinkedList<AudioCodec>();
		List<VideoCodec> videoCodecs = new LinkedList<VideoCodec>();

		// Ports stay 0 when no matching media section exists. If several audio or video sections
		// appear, the last one wins.
		Vector<com.c.c.a.i> mediaDescriptions = sdp.g(false);
		if (mediaDescriptions != null) {
			for (com.c.c.a.i mediaDescription : mediaDescriptions) {
				if (mediaDescription.f().g().contains("audio")) {
					peerAudioPort = mediaDescription.f().h();
					Vector<com.c.c.a.a_2> attributes = mediaDescription.h();
					if (attributes != null) {
						for (com.c.c.a.a_2 attribute : attributes) {
							if (attribute.b() != null && attribute.b().contains("rtpmap")) {
								try {
									audioCodecs.add(AudioCodec.parse(attribute.c()));
								} catch (Exception ignore) {
									// skip unparsable attribute
								}
							} else if (attribute.b() != null && attribute.b().contains("rtcp")) {
								try	{
									peerAudioRtcpPort = Integer.parseInt(attribute.c());
								} catch (Exception ignore)
								{
									// skip unparsable attribute
								}
							}
						}
					}
				} else if (mediaDescription.f().g().contains("video")) {
					peerVideoPort = mediaDescription.f().h();
					Vector<com.c.c.a.a_2> attributes = mediaDescription.h();

					if (attributes != null) {
						for (com.c.c.a.a_2 attribute : attributes) {
							if (attribute.b() != null && attribute.b().contains("rtpmap")) {
								try {
									videoCodecs.add(VideoCodec.parse(attribute.c()));
								} catch (Exception ignore) {
									// skip unparsable attribute
								}
							} else if (attribute.b() != null && attribute.b().contains("rtcp"))	{
								try	{
									peerVideoRtcpPort = Integer.parseInt(attribute.c());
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
			// Only the first segment after the first colon is used, and values that are
			// non-numeric or outside 1..65535 become 5060.
			String portStr = host.substring(colonIndex + 1).split(":")[0];
			int port;
			try {
				port = Integer.parseInt(portStr);
			} catch (NumberFormatException e) {
				port = 5060;
			}
			if (port < 1 || port > 65535) {
				port = 5060;
			}

			// The peer address is resolved from the SDP, not from the Contact host. Only the port
			// comes from Contact.
			InetAddress address = InetAddress.getByName(sdp.f().b());
			session = new SipSession(fromHeader.c().e(), toHeader.c().e(), address, port, peerAudioPort, peerAudioRtcpPort, peerVideoPort, peerVideoRtcpPort);
		} else {
			InetAddress address = InetAddress.getByName(sdp.f().b());
			session = new SipSession(fromHeader.c().e(), toHeader.c().e(), address, 5060, peerAudioPort, peerAudioRtcpPort, peerVideoPort, peerVideoRtcpPort);
		}

		session.setAudioCodecs(audioCodecs);
		session.setVideoCodecs(videoCodecs);

		new StringBuilder("SipSession created: ").append(session.toString());
		return session;
	}

	/**
	 * The first provisional or final response creates the server transaction, and later responses
	 * for the same call reuse it until reset().
	 */
	public final void ringing(com.c.c.b.c.c_2 request) throws com.c.c.b.m {
		com.c.c.b.c.d response = messageFactory.a(180, request);
		
		if (serverTransaction == null) {
			serverTransaction = sipProvider.b(request);
		}
		
		this.serverTransaction.a(response);
	}
	
	public final void trying(com.c.c.b.c.c_2 request) throws com.c.c.b.m {
		com.c.c.b.c.d response = messageFactory.a(100, request);
		
		if (serverTransaction == null) {
			serverTransaction = sipProvider.b(request);
		}
		
		this.serverTransaction.a(response);
	}

	/**
	 * Uses the current counter value, so it must run before any other request increments it. Needs
	 * a dialog set by invite() or setDialog().
	 */
	public final void sendAck() throws com.c.c.b.f, com.c.c.b.m {
		com.c.c.b.c.c_2 ackRequest = dialog.b(cseqCounter);

		dialog.a(ackRequest);
	}

	/**
	 * Without a transaction argument, it sends a 200 with Contact and an SDP answer built from the
	 * offer. With one, it sends a bare 200 through that transaction.
	 */
	public final void answer(com.c.c.b.c.c_2 request, com.c.c.b.l serverTransaction) throws com.c.c.a.m, com.c.c.b.m, ParseException {
		com.c.c.b.c.d response = messageFactory.a(200, request);

		if (serverTransaction == null) {
			com.c.c.b.a.e uri = addressFactory.a(config.getUsername(), privateIp);
			uri.a(localPort);
			com.c.c.b.a.a_2 address = addressFactory.a(uri);
			address.a(config.getDisplayName());
			com.c.c.b.b.l contactHeader = headerFactory.a(address);
			contactHeader.a(3600);
			response.b(contactHeader);

			com.c.c.b.b.q contentType = headerFactory.a("application", "sdp");
			response.a(buildSdp(request).toString(), contentType);
			if (this.serverTransaction == null) {
				this.serverTransaction = sipProvider.b(request);
			}

			this.serverTransaction.a(response);
		} else {
			serverTransaction.a(response);
		}
	}

	public final void setDialog(com.c.c.b.b_2 dialog) {
		this.dialog = dialog;
	}

	/**
	 * Needs a dialog. The BYE goes through a new client transaction that the dialog sends.
	 */
	public final void sendBye() throws com.c.c.b.m {
		com.c.c.b.c.c_2 byeRequest = dialog.b("BYE");

        com.c.c.b.a_2 clientTransaction = sipProvider.a(byeRequest);
		dialog.a(clientTransaction);
	}

	/**
	 * Needs an earlier send, then sends that request again in a new client transaction.
	 */
	public final void resend() throws com.c.c.b.m {
		com.c.c.b.c.c_2 request = clientTransaction.r();

		clientTransaction = sipProvider.a(request);
		clientTransaction.o();
	}

	/**
	 * Only the REGISTER action starts a new Call-ID. An AUTHORIZATION retry keeps the previous
	 * one, so it stays in the same call.
	 */
	public final void invite(CallParams cParams, RegisterAction action) throws com.c.c.a.m, com.c.c.b.f, com.c.c.b.m, ParseException {
		w fromHeader = config.createFromHeader(addressFactory, headerFactory);
		bb toHeader = cParams.createToHeader(addressFactory, headerFactory);

		com.c.c.b.a.e requestURI = addressFactory.a(cParams.getUser(), cParams.getHost());
		// The server port is the default and is overridden when the call parameters carry their
		// own port.
		requestURI.a(config.getServerPort());

		if (cParams.hasPort()) {
			requestURI.a(cParams.getPort());
		}

		List<be> viaHeaders = new ArrayList<be>();
		be newViaHeader = headerFactory.a(privateIp, this.localPort,listeningPoint.d());
		if (!cParams.hasPort()) {
			newViaHeader.o();
		}

		viaHeaders.add(newViaHeader);

		// Stored before buildSdp(null) reads it, so the offer advertises this port.
		final int audioPort = XMPPJNI.XMPPGetAudioPort();
		config.setAudioPort(audioPort);

		if (action.equals(RegisterAction.REGISTER)) {
			callIdHeader = sipProvider.c();
		}

		cseqCounter++;

		com.c.c.b.b.i cSeqHeader = headerFactory.a(cseqCounter,"INVITE");
		ab maxForwardsHeader = headerFactory.b();

		com.c.c.b.c.c_2 request = messageFactory.a(requestURI, "INVITE", callIdHeader, cSeqHeader, fromHeader, toHeader, viaHeaders, maxForwardsHeader);
		request.c(headerFactory.a(120));

		com.c.c.b.a.e uri = addressFactory.a(config.getUsername(), privateIp);
		uri.a(localPort);
		com.c.c.b.a.a_2 address = addressFactory.a(uri);
		address.a(config.getDisplayName());

		com.c.c.b.b.l contactHeader2 = headerFactory.a(address);
		request.b(contactHeader2);

		if (action.equals(RegisterAction.AUTHORIZATION)) {
			request.b(config.createInviteAuthorizationHeader(headerFactory));
		}

		final String ContentType="application";
		final String ContentSubType="sdp";

		com.c.c.b.b.q contentTypeHeader = headerFactory.a(ContentType, ContentSubType);

		final com.c.c.a.p sdpData = buildSdp(null);

		request.a(sdpData,contentTypeHeader);

		this.clientTransaction = sipProvider.a(request);
		this.clientTransaction.o();

		// The dialog is taken from this INVITE's transaction, which sendAck() and sendBye() rely
		// on.
		this.dialog = clientTransaction.u();
	}

	public final void decline(com.c.c.b.c.c_2 request) throws com.c.c.b.m {
		com.c.c.b.c.d response = messageFactory.a(603, request);
		
		if (serverTransaction == null) {
			serverTransaction = sipProvider.b(request);
		}

        serverTransaction.a(response);
	}

	public final void busyHere(com.c.c.b.c.c_2 request) throws com.c.c.b.m {
		com.c.c.b.c.d response = messageFactory.a(486, request);
		
		if (serverTransaction == null) {
			serverTransaction = sipProvider.b(request);
		}

        serverTransaction.a(response);
	}

	/**
	 * A null request builds a fresh offer. Otherwise the session id, version and name are copied
	 * from the offer body.
	 */
	private com.c.c.a.p buildSdp(com.c.c.b.c.c_2 request) throws com.c.c.a.m {
		long sessionId, sessionVersion;
		String sessionName;
		com.c.c.a.n.a();
		final com.c.c.a.p sdpMessage = com.c.c.a.n.b();

		if (request == null) {
			// Random id below 100000000, also used as the version.
			sessionId = (long) (100000000 * Math.random());
			sessionVersion = sessionId;
			sessionName = "call";
		} else {
			com.c.c.a.n.a();
			String sdpContent = new String(request.t());
			com.c.c.a.p sdpContent2 = com.c.c.a.n.a(sdpContent);
			sessionId = sdpContent2.b().b();
			sessionVersion = sdpContent2.b().c();
			sessionName = sdpContent2.c().b();
		}

		com.c.a.a.b.a.a.k origin = new com.c.a.a.b.a.a.k();
		origin.e(config.getDisplayName());
		origin.c(sessionId);
		origin.b(sessionVersion);
		origin.h("IN");
		origin.g("IP4");
		origin.f(privateIp);
		
		s sessionNameParam = new s();
		sessionNameParam.a(sessionName);
		
		com.c.a.a.b.a.a.d connection = new com.c.a.a.b.a.a.d();
		connection.d("IN");
		connection.c("IP4");
		connection.b(privateIp);

		// Each media section is followed by its own attribute list. A section is added only when
		// its codec list is non-empty.
		Vector mediaDescriptions = new Vector();
		if (config.getAudioCodecs().size() > 0) {
			com.c.a.a.b.a.a.j mediaDescriptionAudio = new com.c.a.a.b.a.a.j();
			mediaDescriptionAudio.c("audio");
			int audioPort = config.getAudioPort();
			mediaDescriptionAudio.a(audioPort);
			mediaDescriptionAudio.d("RTP/AVP");

			Vector<String> audioFormats = new Vector<String>();
			for (AudioCodec ac : config.getAudioCodecs()) {
				audioFormats.add("" + ac.getPayloadType());
			}
			mediaDescriptionAudio.b(audioFormats);

			com.c.a.a.b.a_2 attributeList = new com.c.a.a.b.a_2();
			for (AudioCodec ac : config.getAudioCodecs()) {
				com.c.a.a.b.a.a.a_2 attribute = new com.c.a.a.b.a.a.a_2();
				attribute.a("rtpmap");
				attribute.b(ac.getRtpmap());
				attributeList.a(attribute);
			}

			com.c.a.a.b.a.a.a_2 attributeSendRecv = new com.c.a.a.b.a.a.a_2();
			attributeSendRecv.b("sendrecv");
			attributeList.a(attributeSendRecv);

			com.c.a.a.b.a.a.a_2 a3 = new com.c.a.a.b.a.a.a_2();
			a3.a("rtcp");
			// Audio RTCP is the audio port plus one, for example 4000 gives 4001. Video uses the
			// configured RTCP port instead.
			a3.b(String.valueOf(audioPort + 1));
			attributeList.a(a3);

			mediaDescriptions.add(mediaDescriptionAudio);
			mediaDescriptions.add(attributeList);
		}
		
		if (config.getVideoCodecs().size() > 0) {
			com.c.a.a.b.a.a.j mediaDescriptionVideo = new com.c.a.a.b.a.a.j();
			mediaDescriptionVideo.c("video");
			mediaDescriptionVideo.a(config.getVideoPort());
			mediaDescriptionVideo.d("RTP/AVP");

			Vector<String> videoFormats = new Vector<String>();
			for (VideoCodec vc : config.getVideoCodecs()) {
				videoFormats.add("" + vc.getPayloadType());
			}
			mediaDescriptionVideo.b(videoFormats);

			com.c.a.a.b.a_2 attributeList = new com.c.a.a.b.a_2();
			for (VideoCodec vc : config.getVideoCodecs()) {
				com.c.a.a.b.a.a.a_2 attribute = new com.c.a.a.b.a.a.a_2();
				attribute.a("rtpmap");
				attribute.b(vc.getRtpmap());
				attributeList.a(attribute);
			}

			com.c.a.a.b.a.a.a_2 attributeSendRecv = new com.c.a.a.b.a.a.a_2();
			attributeSendRecv.b("sendrecv");
			attributeList.a(attributeSendRecv);
			
			com.c.a.a.b.a.a.a_2 a3 = new com.c.a.a.b.a.a.a_2();
			a3.a("rtcp");
			a3.b("" + config.getVideoRtcpPort());
			attributeList.a(a3);

			mediaDescriptions.add(mediaDescriptionVideo);
			mediaDescriptions.add(attributeList);
		}

		sdpMessage.a(origin);
		sdpMessage.a(sessionNameParam);
		sdpMessage.a(connection);

		sdpMessage.b(mediaDescriptions);

		return sdpMessage;
	}

	/**
	 * Clears per-call state only. The listening point, provider, config and ports stay as they
	 * are, and the counter restarts at 0.
	 */
	public final void reset() {
		serverTransaction = null;
		clientTransaction = null;
		dialog = null;
		callIdHeader = null;
		cseqCounter = 0;
	}
}
