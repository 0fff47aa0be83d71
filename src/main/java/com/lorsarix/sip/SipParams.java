package com.lorsarix.sip;

/**
 * One registration request as passed to SipManager.register: SIP user name, password (domain),
 * STUN server, SIP host (uri), port (always 0) and SIP server port (local port), plus the public IP
 * known when it was made. Two requests are equal when all of these are.
 */
final class SipParams {
    private final String name;
    private final String domain;
    private final String stunServer;
    private final String uri;
    private final int port;
    private final int localPort;
    private String publicIp;

    SipParams(String name, String domain, String stunServer, String uri, int port, int localPort, String publicIp) {
        this.name = name;
        this.domain = domain;
        this.stunServer = stunServer;
        this.uri = uri;
        this.port = port;
        this.localPort = localPort;
        this.publicIp = publicIp;
    }

    String getName() { return name; }

    String getDomain() { return domain; }

    String getStunServer() { return stunServer; }

    String getUri() { return uri; }

    int getPort() { return port; }

    int getLocalPort() { return localPort; }

    String getPublicIp() { return publicIp; }

    void setPublicIp(String publicIp) { this.publicIp = publicIp; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SipParams)) {
            return false;
        }
        SipParams p = (SipParams) o;
        return java.util.Objects.equals(name, p.name) && java.util.Objects.equals(domain, p.domain)
                && java.util.Objects.equals(stunServer, p.stunServer) && java.util.Objects.equals(uri, p.uri)
                && port == p.port && localPort == p.localPort && java.util.Objects.equals(publicIp, p.publicIp);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, domain, stunServer, uri, port, localPort, publicIp);
    }
}
