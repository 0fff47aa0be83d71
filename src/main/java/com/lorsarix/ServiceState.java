/*
 * Holds process-wide service status in static fields: whether the service is active and its status
 * message, a flags word with its previous value, the caller number and contact, the call state and
 * the echo tail. Setters update each value under that group's lock. Changes to the active state
 * and to the flags are then pushed to registered StatusListener objects. Listeners are copied out
 * of the shared list before being called, and any exception they throw is swallowed so one
 * listener cannot stop the others.
 */
package com.lorsarix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.lorsarix.utilities.contacts.ContactRecord;

public final class ServiceState {

    private static String callerNumber = "";
	
	private static List<StatusListener> listeners = new LinkedList<StatusListener>();
	
	private static ServiceState instance = new ServiceState();
	
	/**
	 * Both start at 256 (0x100). setFlags keeps only bits 0xf00 of the current word, so this
	 * initial high bit survives until replaceFlags overwrites it.
	 */
	private static Long currentFlags = 256L;
	private static Long previousFlags = 256L;
    private static Boolean active = false; 
    private static String statusMessage;
    private static Integer echoTail = 0;
    private static Integer phoneCallState = -1;
    private static ContactRecord callerInfo;
    private static final Object callerLock = new Object();
    private static final Object flagsLock = new Object();
    private static final Object activeLock = new Object();
	
	private ServiceState() {
	}
	
	public static ServiceState getInstance() {
		return ServiceState.instance;
	}
	
	public static void setCallerInfo(String number, ContactRecord details) {
		synchronized(ServiceState.callerLock) {
	        // A null number is stored as an empty string, so getCallerNumber can trim it without a
	        // null check.
	        ServiceState.callerNumber = number==null?"":number;
	        ServiceState.callerInfo = details;
        }
	}
	
	public static ContactRecord getCallerInfo() {
		synchronized(ServiceState.callerLock) {
			return ServiceState.callerInfo;
        }
	}
    
	public static int getPhoneCallState() {
		synchronized(ServiceState.phoneCallState) {
			return ServiceState.phoneCallState;
        }
	}
    
	public static void setPhoneCallState(int callState) {
		synchronized(ServiceState.phoneCallState) {
			ServiceState.phoneCallState = callState;
        }
	}

	public static String getCallerNumber() {
		synchronized(ServiceState.callerLock) {
	        return ServiceState.callerNumber.trim();
        }
	}
    
	public static void setEchoTail(int tail) {
		synchronized(ServiceState.echoTail) {
			ServiceState.echoTail = tail;
        }
	}
    
	public static int getEchoTail() {
		synchronized(ServiceState.echoTail) {
			return ServiceState.echoTail;
        }
	}
	
	public static void addListener(StatusListener lis) {
		synchronized(ServiceState.listeners) {
			// Registering the same listener twice has no effect, so each listener is called once
			// per change.
			if(ServiceState.listeners.contains(lis)==false) ServiceState.listeners.add(lis);
        }
	}
	
	public static void removeListener(StatusListener lis) {
		synchronized(ServiceState.listeners) {
			ServiceState.listeners.remove(lis);
        }
	}
	
	public static void setActive(boolean act, String message) {
		synchronized(ServiceState.activeLock) {
			ServiceState.active = act;
			ServiceState.statusMessage = message;
			
			// Iterating a copy lets a listener add or remove listeners during its callback without
			// disturbing this loop; the callbacks still run while activeLock is held.
			List<StatusListener> listenerCopies = new ArrayList<StatusListener>();
			synchronized(ServiceState.listeners) {
				listenerCopies.addAll(ServiceState.listeners);
	        }
			
			for(StatusListener l:listenerCopies) {
				try {
					l.onStateChanged(ServiceState.active);
				} catch(Throwable t) {
				}
			}
        }
	}
	
	public static boolean isActive() {
		synchronized (ServiceState.activeLock) {
            return ServiceState.active;
        }
	}

    public static String getStatusMessage() {
        synchronized (ServiceState.activeLock) {
            return ServiceState.statusMessage;
        }
    }
	
	public static void setFlags(long flags) {
		synchronized(ServiceState.flagsLock) {
			ServiceState.previousFlags = ServiceState.currentFlags;
	        // Example: a current value of 0x1A5 and flags of 0x3C give 0x100 | 0x3C = 0x13C. Bits
	        // 0xf00 come from the old word and the low byte from the argument; all other bits are
	        // dropped.
	        ServiceState.currentFlags = (ServiceState.currentFlags & 0xf00) | (flags & 0xff);
	        notifyListeners();
        }
	}
    
	public static void replaceFlags(long replaceWith) {
		synchronized(ServiceState.flagsLock) {
			ServiceState.previousFlags = ServiceState.currentFlags;
	        // Unlike setFlags, the whole word is taken as given, including bits outside 0xfff.
	        ServiceState.currentFlags  = replaceWith;
	        notifyListeners();
        }
	}
    
	public static long getCurrentFlags() {
		synchronized(ServiceState.flagsLock) {
	        return ServiceState.currentFlags;
        }
	}
    
	public static long getPreviousFlags() {
		synchronized(ServiceState.flagsLock) {
	        return ServiceState.previousFlags;
        }
	}
	
	/**
	 * Called by both flag setters while they hold flagsLock. Listeners get the value
	 * already stored.
	 */
	private static void notifyListeners() {
		// Uses the same snapshot as setActive, so a listener may register or unregister others
		// while it is being notified.
		List<StatusListener> listenerCopies = new ArrayList<StatusListener>();
		synchronized(ServiceState.listeners) {
			listenerCopies.addAll(ServiceState.listeners);
        }
		
		for(StatusListener l:listenerCopies) {
			try {
                l.onFlagsChanged(ServiceState.currentFlags);
			} catch(Throwable t) {
			}
		}
	}
}
