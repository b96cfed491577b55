/*
 * Declares the native AMR decoder calls; the static block loads the native library first.
 */
package solteren.amr;

public class AmrDecoder {

    static 
    { 
        Library.initLibrary(); 
    }

    public native static long init();

    public native static void exit(long decoder);

    public native static void decode(long decoder, byte[] in, short[] lin);
}
