/*
 * Declares the native AMR encoder calls and its modes; the static block loads the native library
 * first.
 */
package solteren.amr;

public class AmrEncoder 
{
    static 
    { 
        Library.initLibrary(); 
    }

    /**
     * Callers pass a constant's ordinal as the int mode, so reordering constants changes the value
     * sent.
     */
    public static enum Mode 
    {
        MR475, MR515, MR59, MR67,
        MR74, MR795, MR102, MR122,
        MRDTX, N_MODES
    }

    public native static void init(int dtx);

    public native static void exit();

    public native static int encode(int mode, short[] lin, byte[] encoded);
}
