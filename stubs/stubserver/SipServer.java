// STAND-IN for the vendor's SIP server (registrar and proxy), which can't be had here. Built on
// jain-sip-ri, it listens on UDP 127.0.0.1 (the app's SIP port, 9060 unless "overridesip" picks
// 5060) and shares the accounts of the API stand-in: it challenges REGISTER (401) and INVITE (407)
// with digest authentication and checks the SIP password the API issued; it relays
// INVITE/ACK/BYE/CANCEL between two registered users (as a record-routing proxy, showing the callee
// the caller's number in From); a number that is
// not registered is answered by the server itself as the far end (180, then 200 with SDP; BYE ends
// it; it sends no media); OPTIONS gets 200.
package stubserver;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

public final class SipServer implements SipListener {

    public static final int DEFAULT_PORT = 9060;
    /** Port of the SIP stand-in; unset = 9060, the app's SIP port (5060 if the app sets "overridesip"). */
    public static final String PORT_PROPERTY = "lorsarix.stub.sipport";

    private static SipServer running;

    /** Starts the stand-in once with the API stand-in's accounts; null (and a note) if its port is taken. */
    public static synchronized SipServer start(Accounts accounts, String host) {
        if (running == null) {
            try {
                running = new SipServer(accounts, host, Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
            } catch (Exception e) {
                System.err.println("SIP stand-in not started: " + e);
            }
        }
        return running;
    }

    public static synchronized SipServer running() {
        return running;
    }

    private final Accounts accounts;
    private final String host;
    private final int port;
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    private final Set<String> nonces = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /** SIP user name -> registered contact. */
    private final Map<String, SipURI> contacts = new ConcurrentHashMap<String, SipURI>();
    /** Call-ID -> the INVITE relayed to a registered user, or answered here as the far end. */
    private final Map<String, ClientTransaction> relayed = new ConcurrentHashMap<String, ClientTransaction>();
    private final Map<String, ServerTransaction> farEnd = new ConcurrentHashMap<String, ServerTransaction>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    /** Every request received, as "METHOD user" (user of the request-URI). */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** How long the far end rings before it answers. */
    public volatile long answerDelayMillis = 500;

    public SipServer(Accounts accounts, String host, int port) throws Exception {
        this.accounts = accounts;
        this.host = host;
        this.port = port;
        SipFactory factory = SipFactory.getInstance();
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "stubserver-sip-" + port);
        p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
        stack = factory.createSipStack(p);
        headers = factory.createHeaderFactory();
        addresses = factory.createAddressFactory();
        messages = factory.createMessageFactory();
        ListeningPoint lp = stack.createListeningPoint(host, port, ListeningPoint.UDP);
        provider = stack.createSipProvider(lp);
        provider.addSipListener(this);
        stack.start();
    }

    public boolean isRegistered(String sipUser) {
        return contacts.containsKey(sipUser);
    }

    @Override
    public void processRequest(RequestEvent event) {
        Request req = event.getRequest();
        String method = req.getMethod();
        received.add(method + " " + userOf(req.getRequestURI()));
        try {
            if (method.equals(Request.ACK)) {
                relayAck(req);
                return;
            }
            ServerTransaction st = event.getServerTransaction();
            if (st == null) {
                st = provider.getNewServerTransaction(req);
            }
            if (method.equals(Request.REGISTER)) {
                register(req, st);
            } else if (method.equals(Request.INVITE)) {
                invite(req, st);
            } else if (method.equals(Request.CANCEL)) {
                cancel(req, st);
            } else if (method.equals(Request.BYE)) {
                bye(req, st);
            } else if (method.equals(Request.OPTIONS)) {
                st.sendResponse(messages.createResponse(Response.OK, req));
            } else {
                st.sendResponse(messages.createResponse(Response.NOT_IMPLEMENTED, req));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void register(Request req, ServerTransaction st) throws Exception {
        String user = userOf(((ToHeader) req.getHeader(ToHeader.NAME)).getAddress().getURI());
        if (!authorized(req, AuthorizationHeader.NAME, user)) {
            challenge(req, st, Response.UNAUTHORIZED);
            return;
        }
        ContactHeader contact = (ContactHeader) req.getHeader(ContactHeader.NAME);
        ExpiresHeader expires = req.getExpires();
        Response ok = messages.createResponse(Response.OK, req);
        if (contact == null || contact.isWildCard() || (expires != null && expires.getExpires() == 0) || contact.getExpires() == 0) {
            contacts.remove(user);
        } else {
            contacts.put(user, (SipURI) contact.getAddress().getURI().clone());
            ContactHeader bound = headers.createContactHeader(contact.getAddress());
            // When the Contact has no expires parameter, this stub grants a fixed 3600 seconds and
            // ignores any non-zero value in the request's Expires header, unlike an RFC 3261
            // registrar, which takes the Expires header value in that case.
            bound.setExpires(contact.getExpires() > 0 ? contact.getExpires() : 3600);
            ok.addHeader(bound);
        }
        st.sendResponse(ok);
    }

    private void invite(Request req, ServerTransaction st) throws Exception {
        String caller = userOf(((FromHeader) req.getHeader(FromHeader.NAME)).getAddress().getURI());
        if (!authorized(req, "Proxy-Authorization", caller)) {
            challenge(req, st, Response.PROXY_AUTHENTICATION_REQUIRED);
            return;
        }
        String callId = callId(req);
        String dialled = userOf(req.getRequestURI());
        String calleeUser = contacts.containsKey(dialled) ? dialled : accounts.sipUserNameForNumber(dialled);
        SipURI target = calleeUser == null ? null : contacts.get(calleeUser);
        if (target != null) {
            Request fwd = (Request) req.clone();
            fwd.setRequestURI((SipURI) target.clone());
            fwd.removeHeader("Proxy-Authorization");
            // The callee sees the caller's number, as a call from the phone network shows it.
            String callerNumber = accounts.numberForSipUserName(caller);
            if (callerNumber != null) {
                ((SipURI) ((FromHeader) fwd.getHeader(FromHeader.NAME)).getAddress().getURI()).setUser(callerNumber);
            }
            fwd.addHeader(headers.createRecordRouteHeader(addresses.createAddress("<sip:" + host + ":" + port + ";lr>")));
            ClientTransaction ct = forward(fwd, st);
            relayed.put(callId, ct);
            return;
        }
        // Not registered: the server is the far end.
        farEnd.put(callId, st);
        Response ringing = messages.createResponse(Response.RINGING, req);
        ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag("far" + Integer.toHexString(callId.hashCode()));
        st.sendResponse(ringing);
        timer.schedule(() -> answer(req, st, callId, ringing), answerDelayMillis, TimeUnit.MILLISECONDS);
    }

    private void answer(Request req, ServerTransaction st, String callId, Response ringing) {
        if (farEnd.remove(callId) == null) {
            return;
        }
        try {
            Response ok = messages.createResponse(Response.OK, req);
            ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(((ToHeader) ringing.getHeader(ToHeader.NAME)).getTag());
            ok.addHeader(headers.createContactHeader(addresses.createAddress(
                    "<sip:" + userOf(req.getRequestURI()) + "@" + host + ":" + port + ">")));
            String sdp = "v=0\r\no=farend 1 1 IN IP4 " + host + "\r\ns=call\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
                    + "m=audio 20000 RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n"
                    + "a=sendrecv\r\n";
            ok.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
            st.sendResponse(ok);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancel(Request req, ServerTransaction st) throws Exception {
        st.sendResponse(messages.createResponse(Response.OK, req));
        String callId = callId(req);
        ServerTransaction ringing = farEnd.remove(callId);
        if (ringing != null) {
            ringing.sendResponse(messages.createResponse(Response.REQUEST_TERMINATED, ringing.getRequest()));
        }
        ClientTransaction ct = relayed.get(callId);
        if (ct != null) {
            provider.getNewClientTransaction(ct.createCancel()).sendRequest();
        }
    }

    private void bye(Request req, ServerTransaction st) throws Exception {
        String callId = callId(req);
        relayed.remove(callId);
        if (!removeOwnRoute(req)) {
            // Addressed to the far end played here.
            st.sendResponse(messages.createResponse(Response.OK, req));
            return;
        }
        forward((Request) req.clone(), st);
    }

    /** An ACK to a relayed 2xx goes on to its request-URI; one to the far end played here ends here. */
    private void relayAck(Request req) throws Exception {
        if (removeOwnRoute(req)) {
            provider.sendRequest(req);
        }
    }

    private ClientTransaction forward(Request fwd, ServerTransaction st) throws Exception {
        ViaHeader via = headers.createViaHeader(host, port, ListeningPoint.UDP, null);
        fwd.addFirst(via);
        MaxForwardsHeader mf = (MaxForwardsHeader) fwd.getHeader(MaxForwardsHeader.NAME);
        if (mf != null) {
            mf.decrementMaxForwards();
        }
        ClientTransaction ct = provider.getNewClientTransaction(fwd);
        ct.setApplicationData(st);
        ct.sendRequest();
        return ct;
    }

    private boolean removeOwnRoute(Request req) {
        RouteHeader route = (RouteHeader) req.getHeader(RouteHeader.NAME);
        if (route == null) {
            return false;
        }
        SipURI uri = (SipURI) route.getAddress().getURI();
        if (uri.getHost().equals(host) && uri.getPort() == port) {
            req.removeFirst(RouteHeader.NAME);
            return true;
        }
        return false;
    }

    @Override
    public void processResponse(ResponseEvent event) {
        Response resp = (Response) event.getResponse().clone();
        resp.removeFirst(ViaHeader.NAME);
        if (resp.getHeader(ViaHeader.NAME) == null) {
            // The answer to a request of this server's own (the CANCEL it passes on) ends here.
            return;
        }
        try {
            ClientTransaction ct = event.getClientTransaction();
            if (ct == null || ct.getApplicationData() == null) {
                provider.sendResponse(resp);
            } else {
                ((ServerTransaction) ct.getApplicationData()).sendResponse(resp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void challenge(Request req, ServerTransaction st, int status) throws Exception {
        String nonce = UUID.randomUUID().toString().replace("-", "");
        nonces.add(nonce);
        Response resp = messages.createResponse(status, req);
        WWWAuthenticateHeader auth = status == Response.UNAUTHORIZED
                ? headers.createWWWAuthenticateHeader("Digest") : headers.createProxyAuthenticateHeader("Digest");
        auth.setRealm(host);
        auth.setNonce(nonce);
        auth.setAlgorithm("MD5");
        resp.addHeader(auth);
        st.sendResponse(resp);
    }

    /**
     * RFC 2617 digest without qop: the header's user must be the account's SIP user, the nonce one
     * issued here, and the response MD5(MD5(user:realm:password):nonce:MD5(method:uri)) with the
     * SIP password the API stand-in issued.
     */
    private boolean authorized(Request req, String headerName, String user) {
        AuthorizationHeader auth = (AuthorizationHeader) req.getHeader(headerName);
        if (auth == null || user == null || !user.equals(auth.getUsername()) || !nonces.contains(auth.getNonce())) {
            return false;
        }
        String password = accounts.sipPassword(user);
        String uri = auth.getParameter("uri");
        if (password == null || uri == null) {
            return false;
        }
        uri = uri.replace("\"", "");
        String expected = md5(md5(user + ":" + auth.getRealm() + ":" + password) + ":" + auth.getNonce() + ":"
                + md5(req.getMethod() + ":" + uri));
        return expected.equalsIgnoreCase(auth.getResponse());
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String userOf(javax.sip.address.URI uri) {
        return uri instanceof SipURI ? ((SipURI) uri).getUser() : String.valueOf(uri);
    }

    private static String callId(Request req) {
        return ((javax.sip.header.CallIdHeader) req.getHeader(javax.sip.header.CallIdHeader.NAME)).getCallId();
    }

    @Override
    public void processTimeout(TimeoutEvent event) {
    }

    @Override
    public void processIOException(IOExceptionEvent event) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {
    }
}
