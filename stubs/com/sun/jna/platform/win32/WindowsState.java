/*
 * Stand-in for Windows, which is the host and is not rebuilt here: the windows and registry
 * values that the user32 and advapi32 stand-ins in this folder report. They are read afresh on
 * each call from the properties file named by the system property windows.state, so editing it
 * changes "Windows" while a program runs. A window exists while its style is given:
 *   window.IPTip_Main_Window.style=-1811939328
 *   window.IPTip_Main_Window.left=0   (and .top, .right, .bottom)
 *   HKEY_CURRENT_USER\\Software\\Microsoft\\TabletTip\\1.7\\EdgeTargetDockedState=1
 */
package com.sun.jna.platform.win32;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Properties;

final class WindowsState {
	static Properties read() {
		String path = System.getProperty("windows.state");
		if (path == null) throw new IllegalStateException("Set -Dwindows.state to the Windows stand-in's state file");
		Properties state = new Properties();
		try (Reader in = new FileReader(path)) {
			state.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return state;
	}

	static int number(Properties state, String key) {
		return Integer.parseInt(state.getProperty(key).trim());
	}
}
