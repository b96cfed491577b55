/*
 * Stand-in for jna-platform's WinDef (see WindowsState): a window handle, and a window's bounds.
 */
package com.sun.jna.platform.win32;

public interface WinDef {
	/**
	 * Holds a class name, not a native handle.
	 */
	class HWND {
		final String className;

		HWND(String className) {
			this.className = className;
		}
	}

	class RECT {
		public int left;
		public int top;
		public int right;
		public int bottom;
	}
}
