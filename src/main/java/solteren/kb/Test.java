/*
 * Manual check that registers a handler printing each keyboard event and starts the detector. main
 * returns at once, but the polling threads are not daemon threads, so the program keeps printing
 * events until killed; the two println calls show the JNA library instances' string forms.
 */
package solteren.kb;

import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.User32;

public class Test {
	public static void main(String[] args) {
		KeyboardEventHandler handler = new KeyboardEventHandler() {
			@Override
			public void handleShown() { System.out.println("Shown!"); }
			@Override
			public void handleHidden() { System.out.println("Hidden!"); }
			@Override
			public void handleFloating() { System.out.println("Floating!"); }
			@Override
			public void handleDocked() { System.out.println("Docked!"); }
			@Override
			public void handleBoundsChange(int left, int right, int top, int bottom) {
				System.out.println("BoundsChanged!" + " L:" + left + ",R:" + right + ",T:" + top + ",B:" + bottom);
			}
		};

		System.out.println(User32.INSTANCE.toString());
		System.out.println(Advapi32.INSTANCE.toString());

		OnScreenKeyboardDetector detector = new OnScreenKeyboardDetector();
		detector.addHandler(handler);
		detector.startIt();
	}
}
