package solteren.kb;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.jna.platform.win32.WinDef;

/** Runs against the Windows stand-in in stubs/, whose state file each test writes. */
class OnScreenKeyboardDetectorTest {

	/**
	 * The only style the detector reads as shown; even SHOWN | 1 reads as hidden.
	 */
	private static final int SHOWN = -1811939328;
	private static final String WINDOW = "window.IPTip_Main_Window.";
	private static final String DOCKED_STATE = "HKEY_CURRENT_USER\\Software\\Microsoft\\TabletTip\\1.7\\EdgeTargetDockedState";

	private Path stateFile;

	@BeforeEach
	void pointTheStandInAtAStateFile(@TempDir Path folder) {
		stateFile = folder.resolve("windows.properties");
		System.setProperty("windows.state", stateFile.toString());
	}

	/** A null style leaves the window out, a null docked state the registry value. */
	private void write(Integer style, int left, int top, int right, int bottom, Integer dockedState) throws IOException {
		Properties state = new Properties();
		if (style != null) {
			state.setProperty(WINDOW + "style", style.toString());
			state.setProperty(WINDOW + "left", Integer.toString(left));
			state.setProperty(WINDOW + "top", Integer.toString(top));
			state.setProperty(WINDOW + "right", Integer.toString(right));
			state.setProperty(WINDOW + "bottom", Integer.toString(bottom));
		}
		if (dockedState != null) state.setProperty(DOCKED_STATE, dockedState.toString());
		// Moved into place whole, so that no poll reads a half-written file.
		Path next = stateFile.resolveSibling("next.properties");
		try (Writer out = Files.newBufferedWriter(next)) {
			state.store(out, null);
		}
		Files.move(next, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Records the callbacks as solteren.kb.Test prints them. */
	private static class Recorder implements KeyboardEventHandler {
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

		public void handleShown() { events.add("Shown!"); }
		public void handleHidden() { events.add("Hidden!"); }
		public void handleFloating() { events.add("Floating!"); }
		public void handleDocked() { events.add("Docked!"); }
		public void handleBoundsChange(int left, int right, int top, int bottom) {
			events.add("BoundsChanged! L:" + left + ",R:" + right + ",T:" + top + ",B:" + bottom);
		}

		/** The next count callbacks, which the three pollers fire in any order; then none more. */
		Set<String> take(int count) throws InterruptedException {
			Set<String> taken = new HashSet<String>();
			for (int i = 0; i < count; i++) {
				// Each callback gets up to five seconds to arrive. A duplicate collapses in the
				// set, so the caller's equality check then fails.
				String event = events.poll(5, TimeUnit.SECONDS);
				if (event == null) fail("only " + taken + " came");
				taken.add(event);
			}
			// The pause lets late or repeated callbacks arrive before the queue must be empty;
			// take(0) is just this check.
			Thread.sleep(150);
			assertEquals(Set.of(), new HashSet<String>(events));
			return taken;
		}
	}

	@Test
	void handlersHearEachChangeUntilRemovedOrStopped() throws Exception {
		write(SHOWN, 0, 500, 1280, 800, 1);
		Recorder kept = new Recorder(), removed = new Recorder();
		OnScreenKeyboardDetector detector = new OnScreenKeyboardDetector(10);
		detector.addHandler(kept);
		detector.addHandler(removed);
		detector.startIt();
		try {
			Set<String> first = Set.of("Shown!", "Docked!", "BoundsChanged! L:0,R:1280,T:500,B:800");
			// The first poll reports the whole starting state. Docked state 1 is docked, and the
			// bounds arrive in L, R, T, B order, though the file gives left, top, right, bottom.
			assertEquals(first, kept.take(3));
			assertEquals(first, removed.take(3));

			detector.removeHandler(removed);
			// Changing all three values at once gives exactly one callback of each kind, and only
			// to the handler still registered.
			write(0, 10, 400, 1270, 790, 0);
			assertEquals(Set.of("Hidden!", "Floating!", "BoundsChanged! L:10,R:1270,T:400,B:790"), kept.take(3));
			assertEquals(Set.of(), removed.take(0));

			detector.stopIt();
			// The pause lets a poll already under way finish before the state changes, so that any
			// callback after this proves stopIt did not stop the pollers.
			Thread.sleep(100);
			write(SHOWN, 0, 500, 1280, 800, 1);
			assertEquals(Set.of(), kept.take(0));
		} finally {
			// This runs after the earlier stopIt too, so the test also requires a second stop not
			// to throw.
			detector.stopIt();
		}
	}

	@Test
	void aRestartWithinOneIntervalLeavesOnePollerOfEach() throws Exception {
		write(SHOWN, 0, 500, 1280, 800, 1);
		OnScreenKeyboardDetector detector = new OnScreenKeyboardDetector(20);
		detector.startIt();
		try {
			detector.stopIt();
			detector.startIt();
			Thread.sleep(200);
			// Three threads whose names start with Capture mean that the restart left one poller
			// of each kind, not old and new ones running side by side.
			assertEquals(3, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Capture")).count());
		} finally {
			detector.stopIt();
		}
	}

	@Test
	void onlyTheExactStyleIsVisibleAndOnlyDockedStateZeroIsFloating() throws IOException {
		write(SHOWN, 1, 2, 3, 4, 0);
		assertTrue(OnScreenKeyboardDetector.isVisible());
		assertTrue(OnScreenKeyboardDetector.isFloating());
		WinDef.RECT rect = OnScreenKeyboardDetector.getRect();
		assertArrayEquals(new int[] { 1, 2, 3, 4 }, new int[] { rect.left, rect.top, rect.right, rect.bottom });

		// Docked state 2 is not floating, and docked state 0 above is, so only 0 counts as
		// floating.
		write(SHOWN | 1, 1, 2, 3, 4, 2);
		assertFalse(OnScreenKeyboardDetector.isVisible());
		assertFalse(OnScreenKeyboardDetector.isFloating());
	}

	@Test
	void aFailedPollFiresNothingAndKeepsTheLastState() throws Exception {
		write(SHOWN, 0, 500, 1280, 800, 1);
		Recorder recorder = new Recorder();
		OnScreenKeyboardDetector detector = new OnScreenKeyboardDetector(20);
		detector.addHandler(recorder);
		detector.startIt();
		try {
			assertEquals(3, recorder.take(3).size());

			// No window: hidden, and no bounds; no registry value: the docked state stays.
			write(null, 0, 0, 0, 0, null);
			assertNull(OnScreenKeyboardDetector.getRect());
			assertThrows(RuntimeException.class, OnScreenKeyboardDetector::isFloating);
			// Only Hidden! fires: missing bounds are not reported as a change, and the failed
			// docked-state read fires nothing.
			assertEquals(Set.of("Hidden!"), recorder.take(1));

			write(SHOWN, 0, 500, 1280, 800, 1);
			// Only Shown! fires on the way back, so the detector kept the old bounds and docked
			// state through the failed poll.
			assertEquals(Set.of("Shown!"), recorder.take(1));
		} finally {
			detector.stopIt();
		}
	}
}
