/*
 * A value key for registration requests. equals and hashCode cover all seven fields, including the
 * mutable publicIp, so two requests that differ only in public IP are different. Because
 * setPublicIp changes the hash code, an instance must not be changed while it is stored as a hash
 * set element or a map key.
 */
package com.lorsarix.sip;

/**
 * One registration request as passed to SipManager.register: SIP user name, password, STUN server,
 * SIP host, port (always 0) and SIP server port, plus the public IP known when it was made. Two
 * requests are equal when all of these are.
 */
final class SipParams {
    private final String name;
    private final String password;
    private final String stunServer;
    private final String sipHost;
    private final int port;
    private final int serverPort;
    /**
     * The only field that is not final, and it is part of equals and hashCode.
     */
    private String publicIp;

    SipParams(String name, String password, String stunServer, String sipHost, int port, int serverPort, String publicIp) {
        this.name = name;
        this.password = password;
        this.stunServer = stunServer;
        this.sipHost = sipHost;
        this.port = port;
        this.serverPort = serverPort;
        this.publicIp = publicIp;
    }

    String getName() { return name; }

    String getPassword() { return password; }

    String getStunServer() { return stunServer; }

    String getSipHost() { return sipHost; }

    int getPort() { return port; }

    int getServerPort() { return serverPort; }

    String getPublicIp() { return publicIp; }

    void setPublicIp(String publicIp) { this.publicIp = publicIp; }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SipParams)) {
            return false;
        }
        SipParams p = (SipParams) o;
        // Objects.equals treats two nulls as equal, so two requests with the same unset strings
        // compare equal.
        return java.util.Objects.equals(name, p.name) && java.util.Objects.equals(password, p.password)
                && java.util.Objects.equals(stunServer, p.stunServer) && java.util.Objects.equals(sipHost, p.sipHost)
                && port == p.port && serverPort == p.serverPort && java.util.Objects.equals(publicIp, p.publicIp);
    }

    @Override
    public int hashCode() {
        // Uses the same seven fields as equals, so equal requests always have the same hash.
        return java.util.Objects.hash(name, password, stunServer, sipHost, port, serverPort, publicIp);
    }
}
