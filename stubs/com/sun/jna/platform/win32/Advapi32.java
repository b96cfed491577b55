/*
 * Stand-in for Windows' advapi32 (see WindowsState); its registry reads are in Advapi32Util.
 */
package com.sun.jna.platform.win32;

public interface Advapi32 {
	/**
	 * Declares no functions, unlike jna-platform's Advapi32.
	 */
	Advapi32 INSTANCE = new Advapi32() {
		public String toString() {
			return "advapi32 stand-in on " + System.getProperty("windows.state");
		}
	};
}
