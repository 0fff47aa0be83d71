/*
 * Stand-in for libxmppsnrjni, the vendor's native media engine behind com.lorsarix.xmpp.XMPPJNI.
 * It implements every native method XMPPJNI declares as a plain stand-in: it keeps the state the
 * Java side asks back (the RTP port range and a free port in it, the local address - reported as
 * both private and public IP -, the session id, the call and its candidates, mute and levels) and
 * sends no audio and no STUN. When media would start (the far end answered, or the user answered)
 * it reports the first RTP packet through XMPPJNI.XMPPFirstRTP, as the engine does.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <netinet/in.h>
#include <sys/socket.h>

static char local_ip[64] = "";
static char session_id[128] = "";
static char call_target[128] = "";
static char remote_ip[64] = "";
static int remote_port = 0;
static int local_port = 0;
static int port_base = 19000, port_range = 100, next_offset = 0;
static int muted = 0, mic_level = 0, speaker_level = 0, media_on = 0;

static void copy_str(JNIEnv *env, jstring s, char *out, size_t len) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c == NULL) return;
    strncpy(out, c, len - 1);
    out[len - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* The local address used to reach the SIP host: a connected UDP socket's own address. */
static void find_local_ip(const char *host, int port) {
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    strcpy(local_ip, "127.0.0.1");
    if (host == NULL || host[0] == 0 || getaddrinfo(host, NULL, &hints, &res) != 0 || res == NULL) return;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    if (fd >= 0) {
        struct sockaddr_in to = *(struct sockaddr_in *) res->ai_addr, me;
        socklen_t n = sizeof me;
        to.sin_port = htons(port > 0 ? port : 5060);
        if (connect(fd, (struct sockaddr *) &to, sizeof to) == 0 && getsockname(fd, (struct sockaddr *) &me, &n) == 0)
            inet_ntop(AF_INET, &me.sin_addr, local_ip, sizeof local_ip);
        close(fd);
    }
    freeaddrinfo(res);
}

static int port_free(int port) {
    int fd = socket(AF_INET, SOCK_DGRAM, 0), ok;
    struct sockaddr_in a;
    if (fd < 0) return 0;
    memset(&a, 0, sizeof a);
    a.sin_family = AF_INET;
    a.sin_port = htons(port);
    ok = bind(fd, (struct sockaddr *) &a, sizeof a) == 0;
    close(fd);
    return ok;
}

static void first_rtp(JNIEnv *env, jclass cls) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "XMPPFirstRTP", "(I)V");
    media_on = 1;
    if (m != NULL) (*env)->CallStaticVoidMethod(env, cls, m, 0);
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_lorsarix_xmpp_XMPPJNI_##name

FN(jint, XMPPStop)(JNIEnv *env, jclass cls, jint level) {
    media_on = 0;
    call_target[0] = 0;
    return 0;
}

FN(jint, XMPPStart)(JNIEnv *env, jclass cls, jstring user, jstring name, jstring stun, jstring sipHost, jint port, jint serverPort) {
    char host[256];
    copy_str(env, sipHost, host, sizeof host);
    find_local_ip(host, serverPort);
    return 0;
}

FN(jint, XMPPSetAudioSource)(JNIEnv *env, jclass cls, jint source) { return 0; }

/* A free even RTP port in the range set (RTCP is the next one), moving on at each call. */
FN(jint, XMPPGetAudioPort)(JNIEnv *env, jclass cls) {
    int i, span = port_range > 1 ? port_range : 2;
    for (i = 0; i < span; i += 2) {
        int p = port_base + (next_offset + i) % span;
        p -= (p - port_base) % 2;
        if (port_free(p)) {
            next_offset = (p - port_base + 2) % span;
            local_port = p;
            return p;
        }
    }
    return local_port = port_base;
}

FN(jint, XMPPMute)(JNIEnv *env, jclass cls, jint mute, jint byGsm) { muted = mute; return 0; }
FN(jint, XMPPSpeakerLevel)(JNIEnv *env, jclass cls, jint level) { speaker_level = level; return 0; }
FN(jint, XMPPMicLevel)(JNIEnv *env, jclass cls, jint level) { mic_level = level; return 0; }
FN(jint, XMPPEchoCancelerOn)(JNIEnv *env, jclass cls, jint tail, jint post, jint on) { return 0; }

FN(jint, XMPPSetSessionID)(JNIEnv *env, jclass cls, jstring id) {
    copy_str(env, id, session_id, sizeof session_id);
    return 0;
}

FN(jint, XMPPIncomingCall)(JNIEnv *env, jclass cls, jstring name, jstring ip, jstring sid) {
    copy_str(env, sid, session_id, sizeof session_id);
    media_on = 0;
    return 0;
}

FN(jint, XMPPHangup)(JNIEnv *env, jclass cls, jint unused) { media_on = 0; return 0; }

FN(jint, XMPPAnswer)(JNIEnv *env, jclass cls, jint unused) {
    first_rtp(env, cls);
    return 0;
}

FN(jint, XMPPSetTrackStreamType)(JNIEnv *env, jclass cls, jint type) { return 0; }
FN(jint, XMPPUseSyncMicAlgorithm)(JNIEnv *env, jclass cls) { return 0; }
FN(jint, XMPPSetBuffers)(JNIEnv *env, jclass cls, jint mic, jint speaker) { return 0; }

/* KeyEvent codes 7-16 ('0'-'9'), 17 '*', 18 '#'; nothing is sent. */
FN(jint, XMPPDialDTMF)(JNIEnv *env, jclass cls, jint keyCode) {
    return (keyCode >= 7 && keyCode <= 18 && media_on) ? 0 : -1;
}

FN(jint, XMPPCall)(JNIEnv *env, jclass cls, jstring dest) {
    copy_str(env, dest, call_target, sizeof call_target);
    media_on = 0;
    return 0;
}

/* The remote (relay) candidate is where media would go; local ones name the local port. */
FN(jint, XMPPAddCandidate)(JNIEnv *env, jclass cls, jboolean remote, jstring mid, jstring kind, jstring ip,
                           jstring port, jstring ufrag, jstring proto, jstring type) {
    char p[16];
    copy_str(env, port, p, sizeof p);
    if (remote) {
        copy_str(env, ip, remote_ip, sizeof remote_ip);
        remote_port = atoi(p);
    } else {
        local_port = atoi(p);
    }
    return 0;
}

FN(jint, XMPPFarendAnswer)(JNIEnv *env, jclass cls, jstring sid) {
    first_rtp(env, cls);
    return 0;
}

FN(jint, XMPPFarendDisconnect)(JNIEnv *env, jclass cls, jstring sid) { media_on = 0; return 0; }

FN(jint, XMPPSetAudioPorts)(JNIEnv *env, jclass cls, jint base, jint range) {
    port_base = base;
    port_range = range;
    next_offset = 0;
    return 0;
}

FN(jstring, XMPPGetPublicIP)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, local_ip); }
FN(jstring, XMPPGetPrivateIP)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, local_ip); }
