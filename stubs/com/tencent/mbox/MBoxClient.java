package com.tencent.mbox;

import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.ResponseInfo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for Tencent's online community box (MBox), a service that is not to be had here.
 * Every request shows a plain screen saying so; its back command makes the game screen current again.
 * An upload is told to the listener as failed.
 */
public final class MBoxClient implements CommandListener {

	/** The type of the answer to an upload. */
	public static final int UPLOAD = 12;

	private final Display display;
	private final Displayable game;
	private final InfoListener listener;
	private final Form screen;

	public MBoxClient(MIDlet midlet, Display display, Displayable game, InfoListener listener, int width,
			int height, int leftSoftKey, int rightSoftKey, int channel, int gameId, String extra) {
		this.display = display;
		this.game = game;
		this.listener = listener;
		screen = new Form("MBox");
		screen.append("MBox\u670d\u52a1\u5728\u6b64\u4e0d\u53ef\u7528\u3002"); // the MBox service is not available here
		screen.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
		screen.setCommandListener(this);
	}

	public final void startMBox(int page, int count) {
		display.setCurrent(screen);
	}

	public final void uploadUserData(int score, String name, int level, int time, String a, String b, String c) {
		display.setCurrent(screen);
		listener.notify(UPLOAD, new ResponseInfo(-1, "MBox service not available"));
	}

	public final void commandAction(Command command, Displayable displayable) {
		display.setCurrent(game);
	}
}
