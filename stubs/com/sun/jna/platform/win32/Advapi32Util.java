/*
 * Stand-in for jna-platform's Advapi32Util (see WindowsState): reads a registry DWORD value from
 * the state file, where it stands as ROOT\key\value=number.
 */
package com.sun.jna.platform.win32;

import java.util.Properties;

public abstract class Advapi32Util {
	public static int registryGetIntValue(WinReg.HKEY root, String key, String value) {
		Properties state = WindowsState.read();
		String path = root.name + "\\" + key + "\\" + value;
		// Like Windows, a missing key or value is an error, not a default.
		if (!state.containsKey(path)) throw new IllegalStateException("The system cannot find the file specified: " + path);
		return WindowsState.number(state, path);
	}
}
