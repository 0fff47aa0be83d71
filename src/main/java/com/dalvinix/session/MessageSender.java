/*
 * Rebuilds a challenged request for a retry. It clones the request of the earlier transaction,
 * raises its CSeq and drops the Via branch so the new transaction does not reuse it. It then adds
 * a digest header that SessionConfig.digestResponse computes from the challenge's realm and nonce.
 * The transaction it returns has not been sent yet.
 */
package com.dalvinix.session;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Answers a 401/407 challenge to an earlier request: the same request with the next CSeq, a new
 * branch and a digest (Proxy-)Authorization header, in a new client transaction the caller sends.
 */
final class MessageSender {
	private MessageSender() {
	}

	static ClientTransaction send(Response challenge, ClientTransaction previous, SipProvider provider, String user, String password,
			HeaderFactory headerFactory) throws ParseException, SipException, javax.sip.InvalidArgumentException {
		// The request is cloned so that the earlier transaction's request stays unchanged.
		Request request = (Request) previous.getRequest().clone();
		CSeqHeader cseq = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
		// The retry needs a higher CSeq in the same call leg; for example, 1 becomes 2.
		cseq.setSeqNumber(cseq.getSeqNumber() + 1);
		((ViaHeader) request.getHeader(ViaHeader.NAME)).removeParameter("branch");

		WWWAuthenticateHeader www = (WWWAuthenticateHeader) challenge.getHeader(WWWAuthenticateHeader.NAME);
		ProxyAuthenticateHeader proxy = (ProxyAuthenticateHeader) challenge.getHeader(ProxyAuthenticateHeader.NAME);
		// When both challenge headers are present, WWW-Authenticate wins. When neither is present,
		// proxy is null and this line throws NullPointerException.
		String realm = www != null ? www.getRealm() : proxy.getRealm();
		String nonce = www != null ? www.getNonce() : proxy.getNonce();
		String uri = request.getRequestURI().toString();
		// The answer header matches the challenge: WWW-Authenticate gets Authorization, and
		// Proxy-Authenticate gets Proxy-Authorization.
		AuthorizationHeader auth = www != null ? headerFactory.createAuthorizationHeader("Digest")
				: headerFactory.createProxyAuthorizationHeader("Digest");
		auth.setUsername(user);
		auth.setRealm(realm);
		auth.setNonce(nonce);
		auth.setParameter("uri", uri);
		auth.setAlgorithm("MD5");
		// The same uri string goes into both the "uri" parameter and the hash, because the server
		// recomputes the digest from that parameter.
		auth.setResponse(SessionConfig.digestResponse(user, realm, password, nonce, request.getMethod(), uri));
		request.setHeader(auth);
		return provider.getNewClientTransaction(request);
	}
}
