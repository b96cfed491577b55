/*
 * Polls the Windows touch keyboard from three background threads, one each for visibility,
 * floating versus docked mode and window bounds, and notifies registered handlers when a polled
 * value changes. startIt launches each loop not already running and resets its remembered state so
 * the first poll reports; stopIt clears the thread fields, which ends each loop at its next check.
 */
package solteren.kb;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinReg;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class OnScreenKeyboardDetector {
	/**
	 * Dispatch holds this list's lock, so handlers are never called concurrently though three
	 * threads fire them, and add or remove from another thread waits for a dispatch to end.
	 * Handlers must not add or remove handlers inside a callback, since the list would change
	 * under the running iteration.
	 */
	private List<KeyboardEventHandler> handlers = Collections.synchronizedList(new LinkedList<KeyboardEventHandler>());

	public void addHandler(KeyboardEventHandler handler){
		synchronized(handlers){
			handlers.add(handler);
		}
	}

	public void removeHandler(KeyboardEventHandler handler){
		synchronized(handlers){
			handlers.remove(handler);
		}
	}

	/**
	 * If a handler throws, later handlers miss that event and the polling loop prints the
	 * exception; the status is already updated, so the event is not resent.
	 */
	private void callbackHidden(){
		synchronized(handlers){
			for (KeyboardEventHandler hdlr:handlers){
				hdlr.handleHidden();
			}
		}
	}

	private void callbackShown(){
		synchronized(handlers){
			for (KeyboardEventHandler hdlr:handlers){
				hdlr.handleShown();
			}
		}
	}

	private void callbackFloating(){
		synchronized(handlers){
			for (KeyboardEventHandler hdlr:handlers){
				hdlr.handleFloating();
			}
		}
	}

	private void callbackDocked(){
		synchronized(handlers){
			for (KeyboardEventHandler hdlr:handlers){
				hdlr.handleDocked();
			}
		}
	}

	private void callbackBoundsChange(int left, int right, int top, int bottom){
		synchronized(handlers){
			for (KeyboardEventHandler hdlr:handlers){
				hdlr.handleBoundsChange(left, right, top, bottom);
			}
		}
	}

	/**
	 * Poll period in milliseconds, shared by all three loops.
	 */
	private int interval = 200;
	/**
	 * Last seen state as 1 or 0, or -1 right after startIt so the first poll always differs and
	 * fires a callback.
	 */
	private int showHideStatus;
	private int floatingStatus;
	/**
	 * Last reported bounds; -1 after startIt so the first successful getRect triggers
	 * handleBoundsChange.
	 */
	private int rLeft, rRight, rTop, rBottom;
	private volatile Thread showHideThread;
	private volatile Thread floatingThread;
	private volatile Thread boundsChangeThread;
	// Window style of the keyboard window while it is shown (sign-extended int value)
	private static final long VISIBLE_STYLE = -1811939328L;
	private static final int GWL_STYLE = -16;

	public OnScreenKeyboardDetector(){
	}
	/**
	 * Non-positive intervals are ignored and the 200 ms default is kept.
	 */
	public OnScreenKeyboardDetector(int aInterval){
		if (aInterval>0) interval = aInterval;
	}

	/**
	 * A loop is restarted only if its thread field is null or dead, so a second call leaves
	 * running loops and their remembered state untouched.
	 */
	public synchronized void startIt(){
		if(showHideThread==null || !showHideThread.isAlive()) {
			showHideStatus = -1;
			startCaptureShowHide();
		}
		if(floatingThread==null || !floatingThread.isAlive()) {
			floatingStatus = -1;
			startCaptureFloating();
		}
		if(boundsChangeThread==null || !boundsChangeThread.isAlive()) {
			rLeft = -1;
			rRight = -1;
			rTop = -1;
			rBottom = -1;
			startCaptureBoundsChange();
		}
	}

	public synchronized void stopIt(){
		stopCapture();
	}

	private void startCaptureShowHide() {
		showHideThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs while the field holds this thread; once stopCapture clears it, or a later startIt
				// replaces it, the loop exits at its next check.
				while (showHideThread == Thread.currentThread()) {
					try {
						int currStatus = isVisible() ? 1 : 0;
						if (showHideStatus != currStatus) {
							showHideStatus = currStatus;
							if (showHideStatus == 1) {
								callbackShown();
							}
							else{
								callbackHidden();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try{
						Thread.sleep(interval);
					}catch (InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		});
		showHideThread.setName("CaptureShowHide");
		showHideThread.start();
	}

	private void startCaptureFloating() {
		floatingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (floatingThread == Thread.currentThread()) {
					try {
						int currStatus = isFloating() ? 1 : 0;
						if (floatingStatus != currStatus) {
							floatingStatus = currStatus;
							if (floatingStatus == 1) {
								callbackFloating();
							}
							else{
								callbackDocked();
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try{
						Thread.sleep(interval);
					}catch (InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		});
		floatingThread.setName("CaptureFloating");
		floatingThread.start();
	}

	private void startCaptureBoundsChange() {
		boundsChangeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (boundsChangeThread == Thread.currentThread()) {
					try {
						WinDef.RECT currRect = getRect();
						// A missing window or failed GetWindowRect gives null and is skipped,
						// keeping the last bounds, so a window returning at the same place fires
						// no callback.
						if (currRect != null) {
							int currLeft = currRect.left;
							int currRight = currRect.right;
							int currTop = currRect.top;
							int currBottom = currRect.bottom;
							if (rLeft != currLeft || rRight != currRight || rTop != currTop || rBottom != currBottom) {
								rLeft = currLeft;
								rRight = currRight;
								rTop = currTop;
								rBottom = currBottom;
								callbackBoundsChange(rLeft, rRight, rTop, rBottom);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try{
						Thread.sleep(interval);
					}catch (InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		});
		boundsChangeThread.setName("CaptureBoundsChange");
		boundsChangeThread.start();
	}

	/**
	 * Threads are not interrupted; each may finish its current poll, callbacks included, and sleep
	 * up to one interval before seeing the cleared field and exiting.
	 */
	private void stopCapture() {
		showHideThread = null;
		floatingThread = null;
		boundsChangeThread = null;
	}

	public static boolean isVisible(){
		WinDef.HWND keyboardHandle = User32.INSTANCE.FindWindow("IPTip_Main_Window", null);
		if (keyboardHandle != null){
			long style = User32.INSTANCE.GetWindowLong(keyboardHandle, GWL_STYLE);
			boolean visible = style==VISIBLE_STYLE;
			if (visible) return true;
		}
		return false;
	}

	public static boolean isFloating(){
		// The read throws if the key or value is absent; in the floating loop that is caught and
		// printed every interval, leaving floatingStatus unchanged.
		int i = Advapi32Util.registryGetIntValue(WinReg.HKEY_CURRENT_USER, "Software\\Microsoft\\TabletTip\\1.7", "EdgeTargetDockedState");
		if (i==0) return true; // EdgeTargetDockedState 0 means floating
		else return false;
	}

	public static WinDef.RECT getRect(){
		WinDef.HWND keyboardHandle = User32.INSTANCE.FindWindow("IPTip_Main_Window", null);
		if (keyboardHandle != null){
			WinDef.RECT rRect = new WinDef.RECT();
			boolean b = User32.INSTANCE.GetWindowRect(keyboardHandle, rRect);
			if (b) return rRect;
		}
		return null;
	}

}
