package com.tencent.mbox.cp;

/**
 * Stand-in for the listener interface of Tencent's MBox SDK: told how a request ended.
 */
public interface InfoListener {

	public void notify(int type, ResponseInfo info);
}
