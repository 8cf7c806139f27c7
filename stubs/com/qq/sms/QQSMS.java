package com.qq.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for Tencent's SMS billing SDK (QQSMS), which is not to be had here.
 * It only hands the game the fee codes it asks for; the codes and numbers are placeholders,
 * and it never reports a purchase: whether a fee is paid is decided by the send alone.
 */
public final class QQSMS {

	/** Placeholder service number and fee code, not a real billing channel. */
	static final String NUMBER = "10000000";
	static final String CODE = "ZZ00";

	public QQSMS(MIDlet midlet) {
	}

	/** 1: one message per fee, its code from getDoFeeCode. */
	public final int getFeeMode() {
		return 1;
	}

	/** The text and the number of the message for fee kind {@code kind} of game {@code game}. */
	public final String[] getDoFeeCode(int kind, int game) {
		return new String[] { new StringBuffer(CODE).append(' ').append(game).append(' ').append(kind).toString(), NUMBER };
	}

	/** The text prefix and the number of the messages of a fee sent in {@code count} messages. */
	public final String[] requestSMS(int count) {
		return new String[] { new StringBuffer(CODE).append(' ').append(count).toString(), NUMBER };
	}

	public final String getChannelFirst() {
		return "0";
	}

	public final String getChannelSecond() {
		return "0";
	}

	public final String getInterChannel() {
		return "0";
	}

	public final String getTerm() {
		return "0";
	}

	public final String getQQ() {
		return "0";
	}
}
