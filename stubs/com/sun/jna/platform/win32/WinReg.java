/*
 * Stand-in for jna-platform's WinReg (see WindowsState): the registry root that the kb code reads.
 */
package com.sun.jna.platform.win32;

public interface WinReg {
	/**
	 * Holds a name, not a handle.
	 */
	class HKEY {
		final String name;

		HKEY(String name) {
			this.name = name;
		}
	}

	HKEY HKEY_CURRENT_USER = new HKEY("HKEY_CURRENT_USER");
}
