/*
 * Stand-in for Windows' user32 (see WindowsState): the calls of jna-platform's User32 that the kb
 * code makes, answered from the state file.
 */
package com.sun.jna.platform.win32;

import java.util.Properties;

public interface User32 {
	User32 INSTANCE = new User32() {
		// The stub ignores lpWindowName and matches by class alone, unlike Windows' FindWindow,
		// which also matches the title when one is given.
		public WinDef.HWND FindWindow(String lpClassName, String lpWindowName) {
			return WindowsState.read().containsKey("window." + lpClassName + ".style") ? new WinDef.HWND(lpClassName) : null;
		}

		public int GetWindowLong(WinDef.HWND hWnd, int nIndex) {
			Properties state = WindowsState.read();
			String key = "window." + hWnd.className + ".style";
			// Only GWL_STYLE is kept; like Windows, a failed call gives 0.
			return nIndex == -16 && state.containsKey(key) ? WindowsState.number(state, key) : 0;
		}

		public boolean GetWindowRect(WinDef.HWND hWnd, WinDef.RECT rect) {
			Properties state = WindowsState.read();
			String window = "window." + hWnd.className + ".";
			if (!state.containsKey(window + "style")) return false;
			rect.left = WindowsState.number(state, window + "left");
			rect.top = WindowsState.number(state, window + "top");
			rect.right = WindowsState.number(state, window + "right");
			rect.bottom = WindowsState.number(state, window + "bottom");
			return true;
		}

		public String toString() {
			return "user32 stand-in on " + System.getProperty("windows.state");
		}
	};

	WinDef.HWND FindWindow(String lpClassName, String lpWindowName);

	int GetWindowLong(WinDef.HWND hWnd, int nIndex);

	boolean GetWindowRect(WinDef.HWND hWnd, WinDef.RECT rect);
}
