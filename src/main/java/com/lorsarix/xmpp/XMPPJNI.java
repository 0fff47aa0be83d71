/*
 * Connects Java to the native xmppsnrjni library and to SipManager. dial, answer, hangup and
 * stopXMPP call native code at once and leave the slower SipManager or service work to short-lived
 * threads, so they return before that work ends. The non-native XMPP* methods react to call events
 * by updating the service and ServiceState. Static fields hold the shared state: setService must
 * run before any method that dereferences service, and connected and firstRtpReceived together
 * decide when call state is cleared.
 */
package com.lorsarix.xmpp;

import com.lorsarix.ServiceState;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.sip.SipManager;
import com.lorsarix.utilities.AudioRouter;
import com.lorsarix.utilities.DeviceUtils;

public class XMPPJNI
{
  private static String pendingText = "";
  /**
   * Built during class initialisation, so the first use of any static member loads the library and
   * sets callManager.
   */
  private static final XMPPJNI instance = new XMPPJNI();
  static LorsaRixService service;
  static boolean firstRtpReceived;
  static SipManager callManager;
  /**
   * Set by XMPPCallConnected and reset by CallThread; whichever of this and firstRtpReceived turns
   * true second clears the call state, though XMPPFirstRTP does so only if bit 0x400 is set and
   * 0x200 is not.
   */
  static boolean connected;
  
  private XMPPJNI()
  {
    // An UnsatisfiedLinkError here fails class initialisation, and every later use of XMPPJNI then
    // fails too.
    System.loadLibrary("xmppsnrjni");
    callManager = SipManager.getInstance();
  }
  
  public static XMPPJNI getInstance()
  {
    new StringBuilder("XMPPJNI getInstance: _self = ").append(instance);
    return instance;
  }
  
  public static void setService(LorsaRixService newService)
  {
    new StringBuilder("XMPPJNI setService: newService = ").append(newService);
    service = newService;
  }
  
  public static void onIncomingCall(String number, String name, String ip, String sessionId)
  {
    // Native code gets name, ip and sessionId before the service is told the number; a null
    // service throws here.
    XMPPIncomingCall(name, ip, sessionId);
    service.onIncomingCall(number);
  }
  
  public static void XMPPCallRinging(int ignore)
  {
    // After flag 4 is set, the tone plays only if bit 0x400 is set in the current flags.
    ServiceState.setFlags(4L);
    if ((ServiceState.getCurrentFlags() & 0x400L) != 0L) {
      AudioRouter.startCallTone(service);
    }
  }
  
  public static void XMPPCallConnected(int ignore)
  {
    connected = true;
    // If RTP has not arrived yet, XMPPFirstRTP clears the call state later.
    if(true == firstRtpReceived)
    {
    	LorsaRixService.clearCallState();
    }
    XMPPJNI.XMPPFarendAnswer("1234567890");
  }
  
  public static void XMPPCallDisconnected(int ignore)
  {
    // Service state is reset synchronously, the notification runs on a DisconnectThread, and then
    // native code is told the far end left.
    service.resetCallState();
    new DisconnectThread().start();
    XMPPFarendDisconnect("1234567890");
  }
  
  public static void XMPPRegistered(int registered, int reason)
  {
    // Only 1 counts as registered; any other value is a failure.
    boolean didRegister = 1 == registered;
    String result="";
    switch(reason)
    {
    	case 1: result = "The username or password you entered is incorrect"; break;
    	case 2: result = "Network error."; break;
    	case 3: result = "Connection timed out waiting for a response from our servers."; break;
    	case 4: result = "Firewall detected. Please ensure that at least one of the ports in the range 5060 - 5109 is open on your network."; break;
    	case 5: result = "Please make sure your network is not set to IPv6 only.  On mobile data this can be done by opening the android settings, pressing More under Data Usage.  Then Mobile Networks, then Access Point Names and pressing the selected Access Point.  Scroll down and change APN Protocol and APN Roaming Protocol to IPv4 or IPv4/IPv6"; break;
    	// Codes 1 to 5 keep their text even when registered is 1; other codes give "" on success
    	// and "Unknown" on failure, e.g. registered=0, reason=7 yields "Unknown".
    	default: result = (didRegister) ? "" : "Unknown"; break;
    }
    new StringBuilder("Registered Event: flag = ").append(registered).append(" cause = ").append(result);
    service.onLoginResult(didRegister, result, true);
  }
  
  public static void XMPPAudioCreated(int audioTrackId)
  {
    LorsaRixService.setCallHelperState(audioTrackId);
  }
  
  public static int getApiLevel()
  {
    return DeviceUtils.getSdkInt();
  }
  
  public static int useAudioJBAPI()
  {
    // Reports the service's boolean setting as 1 or 0.
    if (service.isCallNotifyEnabled()) {
      return 1;
    }
    return 0;
  }
  
  public static int dial(String destination)
  {
    // Native return values are ignored and makeCall runs on CallThread, so 0 is returned before
    // the call attempt succeeds or fails.
    XMPPCall(destination);
    new CallThread(destination).start();
    XMPPSetSessionID("1234567890");
    return 0;
  }
  
  public static int answer()
  {
    // As with dial, 0 comes back at once while SipManager answers on its own thread.
    XMPPAnswer(0);
    new AnswerThread().start();
    return 0;
  }

  public static int hangup()
  {
    XMPPHangup(0);
    new HangupThread().start();
    return 0;
  }
  
  public static void stopXMPP(int level, String reason)
  {
    // With no service set, only the StopThread runs.
    if (service != null)
    {
      ServiceState.getInstance();
      // This compares the whole flag value with 256, not one bit, so any other combination ends
      // the call.
      if (ServiceState.getCurrentFlags() != 256L) {
        service.endCall();
      }
      service.onLoginResult(false, reason, false);
    }
    // Native stop and unregister may still be running after this method returns.
    new StopThread(level).start();
  }
  
  public static int register(String userName, String password, String stunServer, String serverAddress, int serverPort)
  {
    // 0 is passed between serverAddress and serverPort, and SipManager's result is returned
    // unchanged.
    return callManager.register(userName, password, stunServer, serverAddress, 0, serverPort);
  }
  
  public static void XMPPFirstRTP(int arg0)
  {
    firstRtpReceived=true;
    ServiceState.getInstance();
    // Bit 0x200 wins and auto-accepts; otherwise state is cleared only with bit 0x400 and an
    // existing connection, e.g. flags 0x600 auto-accept, while 0x400 with connected true clears.
    if ((ServiceState.getCurrentFlags() & 0x200L) > 0L)
      service.autoAcceptCall();
    else {
      ServiceState.getInstance();
      if (((ServiceState.getCurrentFlags() & 0x400L) > 0L) && (true == connected)) {
      	LorsaRixService.clearCallState();
      }
    }
  }
  
  public static int addCandidate(boolean remote, String mid, String kind, String ip, String port, String ufrag, String protocol,
      String type)
  {
    // The native result is ignored and 0 is always returned.
    XMPPAddCandidate(remote, mid, kind, ip, port, ufrag, protocol, type);
    return 0;
  }

  public static void XMPPEchoDelay(int echoTail)
  {
    ServiceState.setEchoTail(echoTail);
  }

  /**
   * Package-private; StopThread calls it with its stored level.
   */
  static native int XMPPStop(int paramInt);
  
  public static native int XMPPStart(String user, String name, String stunServer, String sipHost, int port, int serverPort);
  
  public static native int XMPPSetAudioSource(int paramInt);
  
  public static native int XMPPGetAudioPort();
  
  public static native int XMPPMute(int paramInt1, int paramInt2 );
  
  public static native int XMPPSpeakerLevel(int paramInt);
  
  public static native int XMPPMicLevel(int paramInt);
  
  public static native int XMPPEchoCancelerOn(int paramInt1, int paramInt2, int paramInt3);
  
  public static native int XMPPSetSessionID(String sessionId);
  
  public static native int XMPPIncomingCall(String paramString1, String paramString2, String paramString3);
  
  public static native int XMPPHangup (int paramInt);
  
  public static native int XMPPAnswer (int paramInt);
  
  public static native int XMPPSetTrackStreamType(int paramInt);
  
  public static native int XMPPUseSyncMicAlgorithm();
  
  public static native int XMPPSetBuffers(int paramInt1, int paramInt2);
  
  public static native int XMPPDialDTMF(int paramInt);
  
  public static native int XMPPCall(String destination);
  
  public static native int XMPPAddCandidate(boolean remote, String mid, String kind, String ip, String port, String ufrag, String protocol, String type);
  
  public static native int XMPPFarendAnswer(String paramString);
  
  public static native int XMPPFarendDisconnect(String paramString);
  
  public static native int XMPPSetAudioPorts(int paramInt1, int paramInt2);
  
  public static native String XMPPGetPublicIP();
  
  public static native String XMPPGetPrivateIP();
  
}
