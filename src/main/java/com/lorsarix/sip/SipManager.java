/*
 * Keeps a single SIP registration in step with register and unregister requests that may arrive
 * from several threads. A small state machine of state, action and pendingParams, guarded by lock,
 * lets a caller that arrives while another thread is connecting or disconnecting queue its request
 * instead of racing. The thread doing the work runs the queued action when it finishes. connect
 * blocks until SipStatusListener or RegistrationTimeoutTask drops a result into resultQueue. Once
 * registered, a periodic KeepAliveTask calls keepAlive to send keepalives and refresh the
 * registration, and calls are placed, answered and ended through the SipCallManager singleton.
 */
package com.lorsarix.sip;

import com.lorsarix.ServiceState;
import com.lorsarix.xmpp.XMPPJNI;
import com.dalvinix.session.AudioCodec;
import com.dalvinix.session.CallParams;
import com.dalvinix.session.SessionConfig;
import com.dalvinix.session.SipCallManager;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.sip.ListeningPoint;

public class SipManager 
{

    static final String TAG = "a";
    private static SipManager instance = null;
    private SessionConfig session;
    /**
     * Parameters of the last connect attempt, written under stateLock and read by register,
     * reconnect and makeCall.
     */
    private SipParams activeParams = null;
    /**
     * state, action and pendingParams are read and written only while lock is held.
     */
    private Integer state = REG_DISCONNECTED;
    /**
     * Work queued by a caller that found another register or unregister in progress; it is
     * ACTION_NONE when nothing is queued.
     */
    private Integer action = ACTION_NONE;
    private SipParams pendingParams = null;
    static final ServiceState settings = ServiceState.getInstance();
    private static SipStatusListener statusListener;
    /**
     * stateLock is taken when activeParams is written. timerLock guards keepAliveFuture,
     * pollInterval and the two timestamps, and SipStatusListener shares it.
     */
    static final Object stateLock = new Object();
    static final Object timerLock = new Object();
    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Handle of the repeating keepalive. It is null when none is scheduled, which is what lets
     * SipStatusListener schedule a new one on READY.
     */
    ScheduledFuture<?> keepAliveFuture = null;
    // polling interval in seconds
    int pollInterval = 0;
    /**
     * Both timestamps are zero until first set, so the first keepAlive run always sends a
     * keepalive.
     */
    private long lastRefreshMillis = 0;
    private long lastKeepAliveMillis = 0;
    /**
     * Three threads shared by the registration time-out and the keepalive task.
     */
    static ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(3);
    /**
     * Holds at most one registration result. connect clears it before registering and then blocks
     * on take until a value arrives.
     */
    static BlockingQueue<Integer> resultQueue = new ArrayBlockingQueue<Integer>(1);

    static final int REG_CONNECTING = 0;
    static final int REG_CONNECTED = 1;
    static final int REG_DISCONNECTING = 2;
    static final int REG_DISCONNECTED = 3;

    static final int ACTION_NONE = -1;
    static final int ACTION_CONNECT = 0;
    static final int ACTION_DISCONNECT = 2;

    // Registration results passed through resultQueue.
    static final int REASON_OK = 1;
    static final int REASON_REFUSED = 2;
    static final int REASON_TIMEOUT = 3;

    /**
     * Creates the one listener reused for every registration and sets java.net.preferIPv4Stack for
     * the whole process.
     */
    private SipManager()
    {
        statusListener = new SipStatusListener(this);
        Properties sysProperties = System.getProperties();
        sysProperties.setProperty(
                "java.net.preferIPv4Stack", "true");
        System.setProperties( sysProperties );
    }

    /**
     * Lazily created singleton; synchronized so that concurrent first calls get the same instance.
     */
    public synchronized static SipManager getInstance()
    {
        if (null == instance)
        {
            instance = new SipManager();
        }
        return instance;
    }

    /**
     * Returns 0 on every path, and the outcome is held in state. connect runs on the calling
     * thread and may block for up to 20 s. It runs with lock released, so other register and
     * unregister calls can queue an action meanwhile.
     */
    public final int register(
            String name,
            String password,
            String stunServer,
            String sipHost,
            int port,
            int serverPort
    )
    {
        String publicIP = XMPPJNI.XMPPGetPublicIP();
        SipParams params = new SipParams(name, password, stunServer, sipHost, port, serverPort, publicIP);
        lock.lock();
        try
        {
            switch (state)
            {
                // Another thread is already connecting, so only the newest request is recorded.
                // Example: a connect with A is running and B arrives, so action becomes CONNECT
                // with B. If A then arrives once connect has stored it as activeParams, any queued
                // connect or disconnect is dropped.
                case REG_CONNECTING:
                {
                    if (action == ACTION_CONNECT)
                    {
                        if (params.equals(pendingParams))
                        {
                            return 0;
                        }
                    }
                    else if (action != ACTION_NONE && action != ACTION_DISCONNECT)
                    {
                        return 0;
                    }
                    if (params.equals(activeParams))
                    {
                        action = ACTION_NONE;
                        pendingParams = null;
                        return 0;
                    }
                    action = ACTION_CONNECT;
                    pendingParams = params;
                    return 0;
                }
                // The same parameters while the service is active only re-report success.
                // Otherwise the code falls through and registers again without disconnecting
                // first.
                case REG_CONNECTED:
                {
                    if (ServiceState.isActive())
                    {
                        if (params.equals(activeParams))
                        {
                            // Already registered with the same parameters; report it again.
                            XMPPJNI.XMPPRegistered(1, 0);
                            return 0;
                        }
                    }
                    break;
                }
                // unregister is in the middle of disconnecting and will run this connect once it
                // is done.
                case REG_DISCONNECTING:
                {
                    action = ACTION_CONNECT;
                    pendingParams = params;
                    return 0;
                }
                case REG_DISCONNECTED:
                {
                    break;
                }
                default:
                {
                    return 0;
                }
            }

            // The only way we can get here is if the current state is registered or disconnected.
            // Reset the action flag until we are done.
            state = REG_CONNECTING;
            action = ACTION_NONE;

        }
        finally
        {
            lock.unlock();
        }

        boolean success = this.connect(params);

        lock.lock();
        try
        {
            if (success)
            {
                state = REG_CONNECTED;
            }
            else
            {
                // The registration attempt was not successful.  Reset the state.
                state = REG_DISCONNECTED;
            }

            // The user might have changed the action queued up while we were registering.  Deal with that.
            while (action != ACTION_NONE)
            {
                // processPendingAction always clears action, and other callers wait on lock
                // meanwhile, so this loop runs once; a queued connect here runs while lock is
                // held.
                processPendingAction();
            }
        }
        finally
        {
            lock.unlock();
        }

        return 0;
    }

    /**
     * Runs the queued action, then clears it along with pendingParams. A queued connect blocks
     * like any connect, and a disconnect ends in REG_DISCONNECTED.
     */
    private void processPendingAction()
    {
        if (action == ACTION_CONNECT)
        {
            state = connect(pendingParams) ? REG_CONNECTED : REG_DISCONNECTED;
        }
        else if (action == ACTION_DISCONNECT)
        {
            disconnect();
            state = REG_DISCONNECTED;
        }
        action = ACTION_NONE;
        pendingParams = null;
    }

    /**
     * Returns true only when the result read from resultQueue is REASON_OK. A failure to start
     * registering, a refusal, a time-out or an interrupt all give false.
     */
    private boolean connect(SipParams params)
    {
        boolean registered = false;
        String publicIP;

        new StringBuilder(
                "XMPPSigStart (Good--act on it): Name="
                        )
                .append(
                params.getName()
        )
                .append(
                " STUN=")
                .append(
                params.getStunServer()
        )
                .append(
                " Uri="
        )
                .append(
                params.getSipHost()
        );

        XMPPJNI.XMPPStart(
                "junk@gmail.com",
                params.getName(),
                params.getStunServer(),
                params.getSipHost(),
                params.getPort(),
                params.getServerPort());
        publicIP = params.getPublicIp();
        if (publicIP == null || publicIP.equals(""))
        {
            // No public IP known yet; take the one currently reported.
            publicIP = XMPPJNI.XMPPGetPublicIP();
            params.setPublicIp(publicIP);
        }
        // activeParams is recorded before the session is built, so a register call arriving during
        // this connect compares against these parameters.
        synchronized (SipManager.stateLock)
        {
            activeParams = params;
        }
        // The server port is passed for both port arguments.
        session = new SessionConfig(
                activeParams.getName(),
                activeParams.getSipHost(),
                activeParams.getPassword(),
                activeParams.getServerPort(),
                activeParams.getServerPort(),
                activeParams.getName()
        );
        // Offers PCMU on static RTP payload 0 and telephone-event on payload 101, both at 8000 Hz.
        ArrayList<AudioCodec> audioCodecs = new ArrayList<AudioCodec>();
        audioCodecs.add(new AudioCodec(0, "PCMU", 8000));
        audioCodecs.add(new AudioCodec(101, "telephone-event", 8000));

        session.setCodecs(audioCodecs);
        session.setLocalPort(5071);
        session.prepare();
        publicIP = XMPPJNI.XMPPGetPublicIP();

        new StringBuilder(
                "XMPPSigStart: Restarting xmppSig. Public IP = "
                )
        .append(
                publicIP
        );
        try
        {
            SipCallManager scm = SipCallManager.getInstance();
            scm.reset(session, ListeningPoint.UDP);
            scm.addListener(statusListener);
            // Cleared before register so that a stale result from an earlier attempt cannot end
            // the wait below.
            resultQueue.clear();
            scm.register();
            registered = true;
        }
        catch (Throwable ex)
        {
            resultQueue.clear();
            return false;
        }

        if (registered)
        {
            try
            {
                // If neither OK nor REFUSED arrives from SipStatusListener within 20000 ms, the
                // time-out task supplies REASON_TIMEOUT. Cancelling the future afterwards keeps a
                // late time-out out of the queue for the next attempt.
                ScheduledFuture<?> future = scheduler.schedule(new RegistrationTimeoutTask(this), 20000L, TimeUnit.MILLISECONDS); 
                Integer result = resultQueue.take();
                future.cancel(true);
                if (result != null)
                {
                    // Example: READY posts REASON_OK, so registered stays true. A refusal gives
                    // REASON_REFUSED and false and has already been reported by the listener, so
                    // only a time-out is reported here.
                    registered = result == REASON_OK;
                    if (result == REASON_TIMEOUT)
                    {
                        XMPPJNI.XMPPRegistered(0, 3);
                    }
                }
            }
            catch (InterruptedException e)
            {
                return false;
            }
        }

        new StringBuilder(
                "XMPPSigStart EXIT: Name="
                )
        .append(
                params.getName()
        )
        .append(
                " signed in = "
        )
        .append(
                registered
        );

        return registered;
    }

    /**
     * The listener is removed first, so events raised while unregistering no longer reach
     * SipStatusListener. Any exception is ignored, and 0 is always returned.
     */
    private int disconnect()
    {
        try
        {
            SipCallManager scm = SipCallManager.getInstance();
            scm.removeListener(statusListener);
            cancelKeepAlive();
            scm.unregister();
        }
        catch (Exception ex)
        {
        }
        return 0;
    }

    /**
     * Returns 0 in every case. When connected, it disconnects on this thread, and when connecting,
     * it queues a disconnect for the registering thread. When already disconnecting, it drops any
     * queued connect, and when disconnected, it does nothing.
     */
    public final int unregister()
    {
        lock.lock();
        try
        {
            switch (state)
            {
                case REG_CONNECTED:
                {
                    state = REG_DISCONNECTING;
                    action = ACTION_NONE;

                    // Don't hold the lock while unregistering.
                    lock.unlock();
                    // Meanwhile a register call sees REG_DISCONNECTING and queues a connect, which
                    // the loop below then runs.
                    disconnect();
                    lock.lock();

                    state = REG_DISCONNECTED;
                    while (action != ACTION_NONE)
                    {
                        processPendingAction();
                    }
                    break;
                }
                case REG_CONNECTING:
                {
                    action = ACTION_DISCONNECT;
                    pendingParams = null;
                    break;
                }
                case REG_DISCONNECTING:
                {
                    action = ACTION_NONE;
                    pendingParams = null;
                    break;
                }
            }
        }
        finally
        {
            lock.unlock();
        }
        return 0;
    }
    /**
     * Needs activeParams set by an earlier connect, or the getters below throw
     * NullPointerException.
     */
    public final void reconnect()
    { 
        unregister();      
        register(
                activeParams.getName(),
                activeParams.getPassword(),
                activeParams.getStunServer(),
                activeParams.getSipHost(),
                activeParams.getPort(),
                activeParams.getServerPort()
        );
    }
    /**
     * Requires activeParams set by a connect. It returns 0 and lets SIP exceptions from placeCall
     * propagate.
     */
    public final int makeCall(String dial) throws javax.sdp.SdpException, javax.sip.InvalidArgumentException, javax.sip.SipException, ParseException
    {
        CallParams callParams;
        new StringBuilder(
                "XMPPSigCall: Number="
        ).append(
                dial
        ).append(
                " isJID=false videoCall=" 
        ).append(
        		false
        );
        // A number without a leading plus gets one, plus a 1 unless it starts with 0 or 1. For
        // example, 5551234567 becomes +15551234567, 15551234567 becomes +15551234567, and 0123
        // becomes +0123.
        if (!dial.startsWith("+")) {
        	if (dial.startsWith("0") || dial.startsWith("1")) 
        		dial = "+" + dial;
        	else
        		dial = "+1" + dial;
        }
        callParams = new CallParams(dial, activeParams.getSipHost(), (byte) 0);
        SipCallManager scm = com.dalvinix.session.SipCallManager.getInstance();
        scm.placeCall(callParams);
        return 0;
    }
    /**
     * Errors are ignored, and 0 is always returned.
     */
    public static int answerCall()
    {
        try
        {
            SipCallManager.getInstance().answerCall();
        }
        catch (Throwable ex)
        {
        }
        return 0;
    }
    /**
     * Errors are ignored. When the current flags equal 256, the previous flags decide. Bit 0x400
     * or bit 1 hangs up, otherwise the call is declined: 0x401 hangs up, 0x002 declines.
     */
    public static int endCall()
    {
        try
        {
            long flags = ServiceState.getCurrentFlags();

            if (flags == 256L)
            {
                flags = ServiceState.getPreviousFlags();
            }
            if ((flags & 0x400L) > 0 || (flags & 1L) > 0)
            {
                SipCallManager.getInstance().hangUp();
            }
            else
            {
                SipCallManager.getInstance().declineCall();
            }
        }
        catch (Throwable ex)
        {
        }
        return 0;
    }

    /**
     * Called by KeepAliveTask on the scheduler, and does nothing unless ServiceState reports the
     * service active.
     */
    public final void keepAlive()
    {
        try
        {
            if (ServiceState.isActive())
            {
                synchronized (SipManager.timerLock)
                {
                    long now = System.currentTimeMillis();
                    // With the 60 s schedule set by SipStatusListener, each run normally passes
                    // this 50 s test.
                    long keepAliveInterval = 50000;
                    // If the last keepalive was more than 50secs ago, send another.
                    if ((now - keepAliveInterval) > lastKeepAliveMillis)
                    {
                        lastKeepAliveMillis = now;

                        SipCallManager.getInstance().keepAlive();
                    }
                    if (ServiceState.getCurrentFlags() == 256L)
                    {
                        // Only reregister once a third of the polling interval has passed.  Remember
                        // the pollInterval is in seconds.
                        if ((now - (Math.round((pollInterval * 1000) / 3))) > lastRefreshMillis)
                        {
                            SipCallManager scm = SipCallManager.getInstance();
                            scm.register();
                            lastRefreshMillis = now;
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
       		// An IOException from keepAlive or register triggers a full unregister and register on the
       		// scheduler thread, which may block for up to 20 s.
       		reconnect();
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * Cancels without interrupting a run in progress and clears the handle so the next READY event
     * can schedule a fresh task. Holding timerLock keeps this from interleaving with that
     * scheduling.
     */
    final void cancelKeepAlive()
    {
        synchronized (SipManager.timerLock)
        {
            if (keepAliveFuture != null)
            {
                try
                {
                    keepAliveFuture.cancel(false);
                }
                catch (Throwable ex)
                {
                }
                keepAliveFuture = null;
            }
        }
    }
}
