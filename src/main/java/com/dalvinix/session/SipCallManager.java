/*
 * Runs SIP registration and a single call at a time as a lazily created singleton, and acts as the
 * SipListener of the provider that SipManager exposes. Public methods such as register, placeCall,
 * answerCall and hangUp send requests through SipManager and set the state. processRequest and
 * processResponse move the state forward from incoming INVITE, CANCEL, ACK and BYE requests and
 * from response codes. The fields currentSession, pendingCall, lastInviteRequest and authAttempts
 * hold the one call in progress, and clearSession wipes them and returns to READY. Incoming events
 * arrive only after reset has attached this object to the provider.
 */
package com.dalvinix.session;

import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.sip.SipProvider;
import com.lorsarix.xmpp.XMPPJNI;

import java.io.IOException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipCallManager implements javax.sip.SipListener {
    /**
     * Sends every outgoing request and supplies the provider and both configs; it is set once in
     * the constructor.
     */
    private SipManager signaling = null;
    /**
     * Starts as IDLE and changes through setState, except in reset, which assigns IDLE directly
     * without notifying anyone.
     */
    private CallState state = null;
    /**
     * Only one call exists at a time: while this is non-null, a new INVITE is answered busy.
     */
    private SipSession currentSession = null;
    /**
     * Kept so that a 407 challenge can resend the same INVITE with credentials.
     */
    private CallParams pendingCall = null;
    /**
     * The incoming INVITE that answerCall, declineCall and a CANCEL respond to.
     */
    private Request lastInviteRequest = null;
    /**
     * Registration lifetime in seconds; a positive Contact expires value in a 200 received while
     * REGISTERING replaces it.
     */
    private int remoteExpiry = 3600;
    /**
     * Counts answered 401/407 challenges: the counts 0 to 4 each allow a retry, so the sixth
     * challenge finds 5 > 4 and gives up with IDLE.
     */
    private int authAttempts = 0;
    /**
     * A copy-on-write list, so each notification iterates over a snapshot.
     */
    private List<CallStateListener> listeners = null;
    private static String TAG = "f";
    
    private static SipCallManager instance;
    
    private SipCallManager() {
        try {
            signaling = SipManager.getInstance();
			listeners = new CopyOnWriteArrayList<CallStateListener>();
            state = CallState.IDLE;
        } catch (Exception e) {

        }
    }
    
    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public synchronized static SipCallManager getInstance() {
        if (instance == null) {
            instance = new SipCallManager();
        }
        return instance;
    }
    
    /**
     * Detaches from the current provider before restarting signaling, so this object does not stay
     * registered on the old one, then attaches to the provider that signaling returns afterwards.
     */
    public final void reset(SessionConfig config, String transport) {
		SipProvider sp = signaling.getSipProvider();
		if (sp != null) {
			sp.removeSipListener(this);
		}
        signaling.start(config, transport);
        try {
			// If attaching fails, the exception is swallowed and no requests or responses reach
			// this object.
			signaling.getSipProvider().addSipListener(this);
        } catch (Exception e) {
        }
        state = CallState.IDLE;
    }

    public final void keepAlive() throws IOException {
        signaling.keepAlive();
    }
    
    /**
     * With registration disabled, the state goes straight to READY and nothing is sent; otherwise
     * it stays REGISTERING until a 200 arrives in processResponse.
     */
    public final void register() throws javax.sip.InvalidArgumentException, javax.sip.SipException, ParseException {
        if (signaling.getCallConfig().isRegistrationDisabled()) {
            setState(CallState.READY);
        } else {
            setState(CallState.REGISTERING);
            signaling.register(RegisterAction.REGISTER);
        }
    }

    /**
     * This mirrors register: IDLE at once, or UNREGISTERING until a 200 moves the state to IDLE.
     */
    public final void unregister() throws javax.sip.InvalidArgumentException, javax.sip.SipException, ParseException {
        if (signaling.getCallConfig().isRegistrationDisabled()) {
            setState(CallState.IDLE);
        } else {
            setState(CallState.UNREGISTERING);
            signaling.register(RegisterAction.UNREGISTER);
        }
    }

    /**
     * The state is set to CALLING before the INVITE goes out, because processResponse acts on 180,
     * 200 and 407 only while in CALLING.
     */
    public final void placeCall(CallParams params) throws javax.sdp.SdpException, javax.sip.InvalidArgumentException, javax.sip.SipException, ParseException {
        pendingCall = params;
        currentSession = null;
        setState(CallState.CALLING);
        signaling.invite(pendingCall, RegisterAction.REGISTER);
    }

    /**
     * Dispatches on the method in the CSeq header; any other method is ignored.
     */
    @Override
    public final void processRequest(javax.sip.RequestEvent incomingRequest) {
		Request sipRequest = incomingRequest.getRequest();
        javax.sip.header.CSeqHeader cseq = (javax.sip.header.CSeqHeader)sipRequest.getHeader("CSeq");
        String method = cseq.getMethod();
        if (method.equals("INVITE")) {
            boolean accepting = currentSession == null;
            try {
                if (accepting) {
					javax.sip.address.URI sipUri = sipRequest.getRequestURI();
					// Ignore calls addressed to another user
					if (!sipUri.toString().contains(signaling.getConfig().getUserName())) {
						return;
					}


					signaling.trying(sipRequest);

					javax.sdp.SdpFactory.getInstance();
					// The body is decoded with the platform charset; a missing or unparsable body
					// throws into the catch below.
					String sdpContent = new String(sipRequest.getRawContent());
					javax.sdp.SessionDescription sdp = javax.sdp.SdpFactory.getInstance().createSessionDescription(sdpContent);
					// The session is built before INCOMING is announced, so its caller can serve
					// as the reason.
					currentSession = SipManager.createSession(sipRequest, sdp);
					currentSession.setIncoming(true);
                    setState(CallState.INCOMING, currentSession.getCaller());
                    fireMessageEvent("Incoming call from " + currentSession.getCaller());

					// The connection address at session level is used as the remote address for
					// every media line.
					String mediaIP = sdp.getConnection().getAddress();
					Vector audioMedia = sdp.getMediaDescriptions(false);
					if (!audioMedia.isEmpty()) {
						for (int i = 0; i < audioMedia.size(); i++) {
							javax.sdp.Media mediaField = ((javax.sdp.MediaDescription)audioMedia.get(i)).getMedia();

							int mediaPort = mediaField.getMediaPort();
							String mediaType = mediaField.getMediaType();
							String transportType = mediaField.getProtocol();

							// Only RTP audio lines add candidates, so "audio" with "RTP/AVP"
							// matches and video is skipped; each matching line adds three
							// candidates.
							if (mediaType.equalsIgnoreCase("audio") && transportType.toUpperCase().contains("RTP")) {
								int localPort = XMPPJNI.XMPPGetAudioPort();
								SessionConfig hostConfig  = signaling.getCallConfig();
								// The port is written into the call config before use: the answer's
								// SDP and the outgoing-call path below read the same audio port.
								hostConfig.setLocalPort(localPort);
								String localPortStr  = Integer.toString(hostConfig.getLocalPort());

								// The two local candidates share one port, one for the private
								// address and one for the public address.
								XMPPJNI.addCandidate(false, "1234567890","rtp", signaling.getPrivateIp(), localPortStr,"localabcdefghijk","udp","local");
								XMPPJNI.addCandidate(false, "1234567890","rtp", signaling.getPublicIp(), localPortStr,"localabcdefghijk","udp","stun");

								// Relay candidate from the remote media address and port
								XMPPJNI.addCandidate(true, "1234567890","rtp", mediaIP, Integer.toString(mediaPort),"remoteabcdefghij","udp","relay");

							}
						}
					}

					// Kept so answerCall and declineCall can later answer or decline this
					// INVITE.
					lastInviteRequest = sipRequest;

					// Ringing is sent only after the INVITE has been stored, so answerCall can act
					// as soon as INCOMING has been announced.
					signaling.ringing(sipRequest);

                } else {
                    signaling.busyHere(sipRequest);
                }
            } catch (Exception e) {
                // Any failure gives ERROR. A call this INVITE had started to accept is then ended
                // through clearSession, so that later calls are not answered busy.
                setState(CallState.ERROR);
                if (accepting) {
                    clearSession();
                }
            }
        } else if (method.equals("CANCEL")) {
            // The CANCEL gets its 200 and the INVITE it ends a 487; the ringing call then ends.
            try {
                // The transaction the stack already has is used; otherwise a new one is created
                // from the CANCEL.
                javax.sip.ServerTransaction cancelTransaction = incomingRequest.getServerTransaction();
                if (cancelTransaction == null) {
                    cancelTransaction = signaling.getSipProvider().getNewServerTransaction(sipRequest);
                }
                signaling.answer(sipRequest, cancelTransaction);
                // With no stored INVITE, only the CANCEL itself is answered.
                if (lastInviteRequest != null) {
                    signaling.requestTerminated(lastInviteRequest);
                }
            } catch (Exception e) {
            }
            // This runs even if answering failed, so listeners see BYE and then READY from
            // clearSession.
            setState(CallState.BYE);
            clearSession();
        } else if (method.equals("OPTIONS")){
            try {
                // OPTIONS is answered on the event's own transaction, and a failure is ignored.
                signaling.answer(sipRequest,incomingRequest.getServerTransaction());
            } catch (Exception e) {
            }
            com.lorsarix.sip.SipManager.getInstance().keepAlive();
        } else if (method.equals("ACK")) {
            // An ACK with no current call changes nothing; otherwise it stores the dialog and
            // marks the call established with the caller as the reason.
            if (currentSession != null) {
				signaling.setDialog(incomingRequest.getDialog());
				setState(CallState.ESTABLISHED, currentSession.getCaller());
				fireSessionEvent(currentSession);
            }   
        } else if (method.equals("BYE")) {
            try {
                signaling.answer(sipRequest,incomingRequest.getServerTransaction());
            } catch (Exception e) {
                // When the BYE cannot be answered, listeners see ERROR, then BYE, then READY.
                setState(CallState.ERROR);
            }
                setState(CallState.BYE);
                // The state is already BYE at this point, so clearSession does not fire its null
                // session event.
                clearSession();
        }
    }
    
    /**
     * Acts on the status code, and for most codes also on the current state.
     */
    @Override
    public final void processResponse(javax.sip.ResponseEvent incomingResponse) {
        javax.sip.message.Response sipResponse = incomingResponse.getResponse();
			int statusCode = sipResponse.getStatusCode();
			// Status codes not listed here are ignored, but a final failure ends a call being set up.
			switch (statusCode) {
			case Response.RINGING:
				try {
					// Only CALLING moves to RINGING, so a repeated 180 while RINGING sends no new
					// event.
					if (state.equals(CallState.CALLING)){
						setState(CallState.RINGING);
					}
				} catch (Exception e) {
					setState(CallState.ERROR);
				}
				break;
			case Response.SESSION_PROGRESS:
			break;
			case Response.OK:
				try {
					// A 200 is matched against the state: call setup, REGISTERING or
					// UNREGISTERING; in any other state it is ignored.
					if (state.equals(CallState.RINGING) || state.equals(CallState.CALLING)) {
						Object content = sipResponse.getRawContent();
							// With no body, or when getDialog() is null, the 200 is
							// dropped and the state does not change.
							if (content != null && (incomingResponse.getDialog()) != null) {

								javax.sdp.SdpFactory.getInstance();
								String offer = new String(sipResponse.getRawContent());
								javax.sdp.SessionDescription sdp = javax.sdp.SdpFactory.getInstance().createSessionDescription(offer);
								String mediaIP = sdp.getConnection().getAddress();
								Vector audioMedia = sdp.getMediaDescriptions(false);
								if (!audioMedia.isEmpty()) {
									for (int i = 0; i < audioMedia.size(); i++) {
										javax.sdp.Media mediaField = ((javax.sdp.MediaDescription)audioMedia.get(i)).getMedia();

										int mediaPort = mediaField.getMediaPort();
										String mediaType = mediaField.getMediaType();
										String transportType = mediaField.getProtocol();

										if (mediaType.equalsIgnoreCase("audio") && transportType.toUpperCase().contains("RTP")) {
											// No new port is fetched here; the port last stored in
											// the call config is used.
											String localPortStr  = Integer.toString(signaling.getCallConfig().getLocalPort());

											XMPPJNI.addCandidate(false, "1234567890","rtp", signaling.getPrivateIp(), localPortStr,"localabcdefghijk","udp","local");
											XMPPJNI.addCandidate(false, "1234567890","rtp", signaling.getPublicIp(), localPortStr,"localabcdefghijk","udp","stun");

											// Relay candidate from the remote media address and port
											XMPPJNI.addCandidate(true, "1234567890","rtp", mediaIP, Integer.toString(mediaPort),"remoteabcdefghij","udp","relay");
										}
									}
								}

								// The order matters: build the session, store the dialog, send the
								// ACK, then announce ESTABLISHED.
								currentSession = SipManager.createSession(sipResponse, sdp);
								currentSession.setIncoming(false);
								signaling.setDialog(incomingResponse.getDialog());
								signaling.sendAck();
								setState(CallState.ESTABLISHED);
								fireSessionEvent(currentSession);
							}
							}
						else if (state.equals(CallState.REGISTERING)) {
							try {
								javax.sip.header.ContactHeader contact = (javax.sip.header.ContactHeader)sipResponse.getHeader("Contact");
								if (contact != null) {
									// For example, expires=600 sets the lifetime to 600, while
									// zero or a negative value keeps the previous one; any parsing
									// error still leads to READY.
									int expires = contact.getExpires();
									if (expires > 0) {
										remoteExpiry = expires;
									}

								}
							} catch (Throwable t) {

							}
							setState(CallState.READY);
							authAttempts = 0;
						} else if (state.equals(CallState.UNREGISTERING)) {
							setState(CallState.IDLE);
							authAttempts = 0;
						}
					} catch (Exception e) {
						setState(CallState.ERROR);
					}
					break;
				case Response.UNAUTHORIZED:
					try {
						// The limit check runs before the counter is increased; the break exits
						// the switch.
						if (authAttempts > 4) {
							setState(CallState.IDLE, "Unauthorized");
							authAttempts = 0;
							break;
						}
						authAttempts++;
						WWWAuthenticateHeader authHeader = (WWWAuthenticateHeader)sipResponse.getHeader("WWW-Authenticate");
						// The realm and nonce are stored in the call config before authorize is
						// called.
						signaling.getCallConfig().setAuthRealm(authHeader.getRealm());
						signaling.getCallConfig().setAuthNonce(authHeader.getNonce());
						signaling.authorize(sipResponse);

					} catch (Exception e) {
						setState(CallState.ERROR);
					}
				break;
			// 404, 486, 500 and 603 set their state whatever the current state is.
			case Response.NOT_FOUND:
				setState(CallState.INVALID);
				break;
			case Response.PROXY_AUTHENTICATION_REQUIRED:
				try {
					if (authAttempts > 4) {
						setState(CallState.IDLE, "Unauthorized");
						authAttempts = 0;
						break;
					}
					authAttempts++;

					// Only an outgoing call still in setup stores the challenge, and only CALLING
					// resends the INVITE; otherwise the counter rises but nothing is resent.
					if (currentSession == null && pendingCall != null) {
						ProxyAuthenticateHeader auth = (ProxyAuthenticateHeader)sipResponse.getHeader("Proxy-Authenticate");
						signaling.getCallConfig().setAuthRealm(auth.getRealm());
						signaling.getCallConfig().setAuthNonce(auth.getNonce());

						if (state.equals(CallState.CALLING)) {
							signaling.invite(pendingCall, RegisterAction.AUTHORIZATION);
						}
					}
				} catch (Exception e) {
					setState(CallState.ERROR);
				}
				break;
			case Response.BUSY_HERE:
				setState(CallState.BUSY);
				break;
			case Response.SERVER_INTERNAL_ERROR:
				setState(CallState.ERROR);
				break;
			case Response.DECLINE:
				setState(CallState.DECLINED);
				break;
			default:
				// Any other final failure ends an outgoing call that is still being set up.
				if (statusCode >= 400 && (state.equals(CallState.CALLING) || state.equals(CallState.RINGING))) {
					setState(CallState.DECLINED);
				}
				break;
			}
    }
    
    public final int getRemoteExpiry() {
        return remoteExpiry;
    }

    /**
     * The state does not change here; ESTABLISHED follows only when the caller's ACK reaches
     * processRequest.
     */
    public final void answerCall() throws javax.sdp.SdpException, javax.sip.SipException, ParseException, javax.sip.InvalidArgumentException {
        if (lastInviteRequest != null) {
			signaling.answer(lastInviteRequest, null);
        }
    }
    
    /**
     * clearSession runs even when there is no stored INVITE, so the state always returns to READY.
     */
    public final void declineCall() throws javax.sip.SipException, ParseException, javax.sip.InvalidArgumentException {
        if (lastInviteRequest != null) {
            signaling.decline(lastInviteRequest);
        }
        clearSession();
    }
    
    
    public final void hangUp() throws javax.sip.SipException {
        // Only an established call gets a BYE; otherwise the INVITE is cancelled. The session is cleared in
        // both cases.
        if (state.equals(CallState.ESTABLISHED)) {
            signaling.sendBye();
        } else {
            signaling.sendCancel();
        }
        // When the call was ESTABLISHED, clearSession still sees that state and so fires its null
        // session event.
        clearSession();
    }

    
    /**
     * Always ends in READY, whatever the registration state, and resets authAttempts so the next
     * call starts a fresh challenge count.
     */
    private void clearSession() {
        pendingCall = null;
        currentSession = null;
        lastInviteRequest = null;
        authAttempts = 0;
		signaling.reset();
        // This check runs before READY is set, so it sees the state the call ended in.
        if (state.equals(CallState.ESTABLISHED)) {
            fireSessionEvent(null);
        }
        setState(CallState.READY);
    }
    
    private void fireSessionEvent(SipSession session) {
        SessionEvent event = new SessionEvent(this, session);
        synchronized (listeners) {
            Iterator<CallStateListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                CallStateListener listener = iter.next();
            }
        }
    }
    
    private void fireMessageEvent(String message) {
        MessageEvent event = new MessageEvent(this, message);
        synchronized (listeners) {
            Iterator<CallStateListener> iter = listeners.iterator();
            while (iter.hasNext()) {
                CallStateListener listener = iter.next();
            }
        }
    }
    
    /**
     * A change to the state it already has does nothing, so a second READY notifies no one.
     * Listeners are called one by one on the caller's thread, in the order they were added.
     */
    private void setState(CallState newState, String reason) {
        if (!state.equals(newState)) {
            state = newState;
            CallStateEvent event = new CallStateEvent(this, newState, reason);
            synchronized (listeners) {
                Iterator<CallStateListener> iter = listeners.iterator();
                 while (iter.hasNext()) {
                    CallStateListener listener = iter.next();
                    listener.onStateChanged(event);
                }
            }
        }
    }
    
    /**
     * Uses an empty reason.
     */
    private void setState(CallState newState) {
        setState(newState, "");
    }
    
    /**
     * A listener already present, by equals, is not added a second time.
     */
    public final synchronized void addListener(CallStateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
    /**
     * Removing a listener that is not present has no effect.
     */
    public final synchronized void removeListener(CallStateListener listener) {
        listeners.remove(listener);
    }

    // The other SipListener events need no handling here.
    @Override
    public final void processTimeout(javax.sip.TimeoutEvent timeoutEvent) {
    }

    /**
     * Timeouts bring no state change, so an unanswered call stays CALLING or RINGING until hangUp.
     */
    @Override
    public final void processIOException(javax.sip.IOExceptionEvent exceptionEvent) {
    }

    @Override
    public final void processTransactionTerminated(javax.sip.TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    /**
     * A call ends through BYE, CANCEL, declineCall or hangUp, not through dialog termination
     * events.
     */
    @Override
    public final void processDialogTerminated(javax.sip.DialogTerminatedEvent dialogTerminatedEvent) {
    }
}
