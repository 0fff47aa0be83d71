package com.lorsarix.xmpp;

import com.lorsarix.sip.SipManager;

final class AnswerThread extends Thread 
{

	final int input = 0;
	
	@Override
	public final void run()
	{
		new StringBuilder("Inside Thread - XMPPAnswerJava: input = ").append(this.input); 
		// Answers the SIP call off the caller's thread. input is always 0.
		SipManager.answerCall();
	}
	
}
