/*
 * Turns each call-state event from SipCallManager into XMPPJNI reports, registration results for
 * SipManager, keepalive scheduling and one Google Analytics event. Registration outcomes reach the
 * thread blocked in SipManager.connect through resultQueue. READY posts REASON_OK, and an
 * unauthorized IDLE posts REASON_REFUSED. READY also starts the 60 s keepalive if none is running
 * and updates pollInterval, both under timerLock, while IDLE and UNREGISTERING cancel the
 * keepalive.
 */
package com.lorsarix.sip;

import com.google.android.gms.analytics.HitBuilders;
import com.lorsarix.ServiceState;
import com.lorsarix.service.LorsaRixService;
import com.lorsarix.xmpp.XMPPJNI;
import com.dalvinix.session.SipCallManager;
import com.dalvinix.session.CallStateEvent;
import com.dalvinix.session.CallStateListener;

import java.util.concurrent.TimeUnit;

public final class SipStatusListener implements CallStateListener
{

    final SipManager manager;

    public SipStatusListener(SipManager manager)
    {
        this.manager = manager;
    }

    @Override
    public final void onStateChanged(CallStateEvent sipCallStateChange)
    {
        // Defaults sent to analytics when an event sets nothing else; only IDLE sets result.
        String status = "Unknown";
        String result = "NA";

        new StringBuilder(
                "SipManagerStatusChanged - "
                )
        .append(
                sipCallStateChange.getState()
        );
        switch (sipCallStateChange.getState())
        {
            case IDLE:
            {
                status = "Idle";
                String reason = sipCallStateChange.getReason();
                // The reason text is matched without regard to case. Any other reason, including
                // null, is reported as a plain idle.
                if (reason != null && reason.equalsIgnoreCase("unauthorized"))
                {
                    result = "1";
                    XMPPJNI.XMPPRegistered(0, 1);
                    // Ends connect's wait at once, so the refusal is not followed by a time-out.
                    SipManager.resultQueue.clear();
                    SipManager.resultQueue.add(SipManager.REASON_REFUSED);
                }
                else
                {
                    result ="0";
                    XMPPJNI.XMPPRegistered(0, 0);
                }
                manager.cancelKeepAlive();
                break;
            }
            case UNREGISTERING:
            {
                status = "Unregistering";
                manager.cancelKeepAlive();
                break;
            }
            case INCOMING:
            {
                status = "Incoming";
                // For incoming calls, the event's reason carries the caller, which is passed on
                // together with fixed strings.
                String caller = sipCallStateChange.getReason();
                XMPPJNI.onIncomingCall(
                        caller, 
                        "1234567890",
                        "junk" + "@gmail.com" + "/GrooVeIPAA386A2",
                        caller+"@voice.google.com/srvend-V/junk/junk");
                XMPPJNI.XMPPCallRinging(0);
                break;
            }
            case ESTABLISHED:
            {
                status = "Established";
                // The call is reported connected only when bit 0x400 of the current flags is set.
                if ((ServiceState.getCurrentFlags() & 0x400L) > 0)
                {
                    XMPPJNI.XMPPCallConnected(0);
                }
                break;
            }
            case ERROR:
            {
                status = "Error";
                break;
            }
            case TIMEOUT:
            {
                status = "Timeout";
                break;
            }
            // Every call-ending outcome is reported the same way.
            case BYE:
            case DECLINED:
            case BUSY:
            case INVALID:
            {
                status = "Bye";
                XMPPJNI.XMPPCallDisconnected(0);
                break;
            }
            case CALLING:
            case RINGING:
            {
                status = "Calling";
                XMPPJNI.XMPPCallRinging(0);
                break;
            }
            case READY:
            {
                status = "Ready";
                // Reported as a disconnect unless the current flags equal 256.
                if (ServiceState.getCurrentFlags() != 256L)
                {
                    XMPPJNI.XMPPCallDisconnected(0);
                }

                synchronized (SipManager.timerLock)
                {
                    // Repeated READY events keep the existing schedule. A new task first runs 60 s
                    // after scheduling and then every 60 s.
                    if (manager.keepAliveFuture == null)
                    {
                        try
                        {
                            manager.keepAliveFuture = SipManager.scheduler.scheduleAtFixedRate(
                                    new KeepAliveTask(manager),
                                    60000L,
                                    60000L,
                                    TimeUnit.MILLISECONDS);
                        }
                        catch (Throwable ex)
                        {
                            // A scheduling failure leaves the handle null so that a later READY
                            // can try again.
                            manager.keepAliveFuture = null;
                        }
                    }
                    SipCallManager scm = com.dalvinix.session.SipCallManager.getInstance();
                    int interval = scm.getRemoteExpiry();
                    if (manager.pollInterval != interval)
                    {
                        // We received a different interval - use this one.
                        manager.pollInterval = interval;
                    } 
                }

                XMPPJNI.XMPPRegistered(1, 0);
                // Clearing first keeps add from throwing on the one-slot queue. It also lets OK
                // replace a time-out that connect has not yet taken.
                SipManager.resultQueue.clear();
                SipManager.resultQueue.add(SipManager.REASON_OK);
                break;
            }
            default:
            {
                break;
            }
        }

        // Every event, including unhandled ones, is logged when a tracker is set.
        if (LorsaRixService.tracker != null) 
        {
        	LorsaRixService.tracker.setScreenName("SIP Status Change");
        	LorsaRixService.tracker.send(new HitBuilders.EventBuilder()
        	.setCategory("SIP Event")
        	.setAction(status)
        	.setLabel(result)
        	.setValue(1L)
        	.build());
        }
    }
}
