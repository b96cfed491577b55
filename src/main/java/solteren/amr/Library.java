/*
 * Finds and loads the native AMR library for the current platform. A library name is built from
 * platform and version. Loading is tried in this order: a file in the amr.library.path directory,
 * System.loadLibrary through java.library.path, a file under a .amr folder in user.home (only when
 * the property is unset), and finally copying the library out of the classpath into that
 * directory. Each failed attempt appends a reason to a shared StringBuilder, which becomes the
 * message of the UnsatisfiedLinkError thrown when every attempt fails. The entry points are
 * synchronized, so one thread loads at a time.
 */
package solteren.amr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Library
{
    /**
     * Supplies the platform and version that deriveLibraryName joins into the library name.
     */
    private static interface Build
    {
        public Platform getPlatform();
        
        public int getVersion();
    }
    
    /**
     * name and libName make up the file name. For example, WIN32_X64 gives
     * "amr_solteren-x86-64-1.dll".
     */
    private static enum Platform 
    { 
        WIN32_X86   ("x86",     "amr_solteren", "dll" ), 
        WIN32_X64   ("x86-64",  "amr_solteren", "dll" ), 
        MAC_X64     ("mac-64",  "libamr_solteren", "jnilib");
        
        String name, libName, extension;
        Platform(String name, String libName, String extension ) 
        { 
            this.name = name;
            this.libName = libName;
            this.extension = extension;
        }
        
        String getName() { return this.name; } 
        String getLibName() { return this.libName; } 
        String getExtension() { return this.extension; } 
    }
    
    /**
     * Any os.name containing "mac" gives MAC_X64; every other OS maps to a Windows entry by
     * whether os.arch contains "64", e.g. "amd64" gives WIN32_X64 and "x86" gives WIN32_X86.
     */
    private static Platform computePlatform()
    {
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("mac"))
        {
            return Platform.MAC_X64;
        }
        else
        {
            String arch = System.getProperty("os.arch");
            return arch.contains("64") ? Platform.WIN32_X64 : Platform.WIN32_X86;
        }
    }
    
    /**
     * The platform is computed once, when the class initializes, and the version is fixed at 1.
     */
    private static final Build BUILD = new Build() 
    { 
        Platform platform = computePlatform();
        public int getVersion() { return 1; } 
        public Platform getPlatform() { return this.platform; } 
    };
    
    /**
     * Acts only on MAC_X64; it waits for chmod to finish and ignores any error, so loading goes on
     * regardless.
     */
    private static void chmod(Build build, String permissions, String path)
    {
        if (build.getPlatform() != Platform.MAC_X64) return;
        
        try
        {
            Runtime.getRuntime().exec(new String[] { "chmod", permissions, path }).waitFor();
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Copies in 4 KiB blocks until read returns -1; it closes neither stream, which the caller's
     * try-with-resources does.
     */
    private static void copyStream(final InputStream input, final OutputStream output) throws IOException
    {
        int n;
        final byte[] buffer = new byte[1024*4];
        while ((n = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, n);
        }
    }
    
    /**
     * Writes the resource only when the target file is absent; an existing file was already tried
     * by loadAsFile, so it returns false with a note.
     */
    private static boolean extract(Build build, String output, String fileName, StringBuilder sb)
    {
        File file = new File(output);
        if (!file.exists())
        {
            boolean success = false;
            // When the resource is missing, cos stays null; try-with-resources skips closing null
            // resources, and the IOException thrown next is recorded in sb.
            try(InputStream cis = Library.class.getResourceAsStream("/" + fileName); FileOutputStream cos = cis == null ? null : new FileOutputStream(output))
            {
                if (cis == null) throw new IOException("No resource /" + fileName + " on the classpath");
                copyStream(cis, cos);
                success = true;
            }
            catch (IOException e)
            {
                sb.append('\n').append(";").append("Failed extracting library: ").append(e.getMessage());
            }
            if (success)
            {
                // Marks the file executable before loading it.
                chmod(build, "755", output);
                
                if (loadAsFile(output, sb))
                {
                    return true;
                }
                else
                {
                    sb.append('\n').append(";").append("Failed to load extracted library.");
                }
            }
        }
        else
        {
            sb.append('\n').append(";").append("File already exists");
        }
        return false;
    }

    /**
     * System.load needs an absolute path; only UnsatisfiedLinkError is caught, and any other error
     * propagates.
     */
    public static boolean loadAsFile(String path, StringBuilder sb)
    {
        try
        {
            System.load(path);
            return true;
        }
        catch (UnsatisfiedLinkError e)
        {
            sb.append('\n').append(";").append(e.getMessage());
            return false;
        }
    }
    
    /**
     * The platform maps the bare name to a file, e.g. "amr_solteren-x86-64-1" to
     * "amr_solteren-x86-64-1.dll" on Windows.
     */
    public static boolean loadAsLibrary(String libName, StringBuilder sb)
    {
        try
        {
            System.loadLibrary(libName);
            return true;
        }
        catch (UnsatisfiedLinkError e)
        {
            sb.append('\n').append(";").append(e.getMessage());
            return false;
        }
    }
    
    public synchronized static void initLibrary()
    {
        initLibrary(BUILD);
    }
    
    public synchronized static void initLibrary(Build build)
    {
        String libName = deriveLibraryName(build);
        String fileName = libName + "." + build.getPlatform().getExtension();
        StringBuilder sb = new StringBuilder();
        
        String path = System.getProperty("amr.library.path");
        if (path != null)
        {
            File folder = new File(path);
            // Uses the folder if it is already a directory or can be created; otherwise the raw
            // property value is kept and made absolute below.
            if (folder.exists() && folder.isDirectory() || folder.mkdirs())
            {
                path = folder.getAbsolutePath();
            }
            path = new File(path).getAbsolutePath();
            if (loadAsFile(path + File.separator + fileName, sb)) return;
            sb.append('\n').append(";Failed to load from amr library path.");
        }
        
        if (loadAsLibrary(libName, sb)) return;
        sb.append('\n').append(";Failed to load from java library path.");

        // Only when amr.library.path is unset; otherwise extraction targets that property's
        // directory.
        if (path == null)
        {
            path = System.getProperty("user.home");
            File folder = new File(path, ".amr");
            if (folder.exists() && folder.isDirectory() || folder.mkdirs())
            {
                path = folder.getAbsolutePath();
            }
            if (loadAsFile(path + File.separator + fileName, sb)) return;
            sb.append('\n').append(";").append("Failed to load from temporary directory.");
        }

        if (path != null && extract(build, path + File.separator + fileName, fileName, sb)) return;
        
        throw new UnsatisfiedLinkError("Could not load AMR Solteren library: " + sb.toString());
    }
    
    /**
     * For MAC_X64 with version 1 this gives "libamr_solteren-mac-64-1", and initLibrary appends
     * ".jnilib".
     */
    public static String deriveLibraryName(Build build)
    {
        Platform platform = build.getPlatform();
        return platform.getLibName() + "-" + platform.getName() + "-" + Integer.toString(build.getVersion());
    }
}
