/*
 * Checks that Library.initLibrary, when the native library resource is absent, fails with one
 * UnsatisfiedLinkError that names each way it tried, and leaves the amr.library.path folder empty.
 * The method is called by reflection on a fresh copy of Library, so the error arrives wrapped in
 * InvocationTargetException.
 */
package solteren.amr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibraryTest {

	/** Loads the compiled classes but none of the classpath's resources, so the native library is absent. */
	private static class ClassesOnly extends ClassLoader {
		ClassesOnly() {
			super(ClassLoader.getPlatformClassLoader());
		}

		@Override
		protected Class<?> findClass(String name) throws ClassNotFoundException {
			// The class bytes are read through the test's loader but defined here. Library's
			// resource lookups then go through ClassesOnly, whose parent is the platform loader
			// and whose findResource is left as the default, so they find nothing.
			try (InputStream in = LibraryTest.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
				if (in == null) throw new ClassNotFoundException(name);
				byte[] b = in.readAllBytes();
				return defineClass(name, b, 0, b.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	@Test
	void aMissingResourceIsReportedAndLeavesNoFile(@TempDir Path folder) throws Exception {
		String before = System.getProperty("amr.library.path");
		System.setProperty("amr.library.path", folder.toString());
		try {
			// Loaded this way, this copy of Library has static state separate from any copy the
			// test run has already loaded.
			Class<?> library = new ClassesOnly().loadClass(Library.class.getName());
			InvocationTargetException e = assertThrows(InvocationTargetException.class,
					() -> library.getMethod("initLibrary").invoke(null));
			assertInstanceOf(UnsatisfiedLinkError.class, e.getCause());
			String message = e.getCause().getMessage();
			assertTrue(message.startsWith("Could not load AMR Solteren library: "), message);
			assertTrue(message.contains("Failed to load from amr library path."), message);
			assertTrue(message.contains("Failed to load from java library path."), message);
			assertTrue(message.contains("Failed extracting library: No resource /amr_solteren-"), message);
			assertArrayEquals(new String[0], folder.toFile().list());
		} finally {
			System.setProperty("amr.library.path", before);
		}
	}
}
