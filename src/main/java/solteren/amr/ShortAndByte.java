/*
 * Converts between 16-bit samples and bytes. Two-byte forms use little-endian order (low byte
 * first); the "1v1" forms map each sample to a single byte. The array methods loop over the
 * single-value conversions.
 */
package solteren.amr;

public class ShortAndByte {

    /**
     * Low byte first; e.g. -2 (0xFFFE) gives {0xFE, 0xFF}.
     */
    public static byte[] shortToByte(short s) {
        int temp = s;
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (temp & 0xff);          
            temp = temp >> 8;
        }
        return b;
    }

    /**
     * Masking each byte with 0xff stops sign extension, so {0xFE, 0xFF} gives 0xFFFE, which is -2;
     * b needs at least two elements.
     */
    public static short byteToShort(byte[] b) {
        short s = 0;
        short h= 0;
        h = b[0];
        h &= 0xff;
        short s0 = h;
        h = b[1];
        h &= 0xff;
        h <<= 8;
        short s1 = h;
        s = (short) ( s0 | s1);  
        return s;
    }
    

    /**
     * Bytes b[2k] and b[2k+1] form sample k, so the result is half the input length.
     */
    public static short[] byteArray2ShortArray(byte[] b) {
        short[] s = new short[b.length/2];
        int j2 = 0;
        byte[] lb2 = new byte[2];
        for (int j1 = 0; j1 < b.length; j1+=2) {
            lb2[0]=b[j1];
            lb2[1]=b[j1+1];
            s[j2]=byteToShort(lb2);
            j2++;
        }      
        return s;
    }
    
    /**
     * Each byte becomes a sample from 0 to 255 with a zero high byte; e.g. 0x80 gives 128, not
     * -128.
     */
    public static short[] byteArray2ShortArray1v1(byte[] b) {
        short[] s = new short[b.length];
        int j2 = 0;
        byte[] lb2 = new byte[2];
        for (int j1 = 0; j1 < b.length; j1++) {
            lb2[0]=b[j1];
            lb2[1]= 0;
            s[j2]=byteToShort(lb2);
            j2++;
        }        
        return s;
    }
    
    /**
     * Each sample takes two consecutive bytes, so the output is twice the input length.
     */
    public static byte[] shortArray2ByteArray(short[] sa) {
        byte[] ba = new byte[sa.length*2];
        byte[] shorttb;        
        int  i = 0;
        for (int j = 0; j < sa.length; j++) {                        
            shorttb = shortToByte(sa[j]);
            ba[i] = shorttb[0];
            ba[i+1] = shorttb[1];
            i+=2;
        }
        return ba;
    }
    
    /**
     * Keeps only each sample's low byte; e.g. 300 (0x012C) gives 0x2C (44), so a round trip
     * through byteArray2ShortArray1v1 returns the original value only for 0 to 255.
     */
    public static byte[] shortArray2ByteArray1v1(short[] sa) {
        byte[] ba = new byte[sa.length];
        byte[] shorttb;  
        int i = 0;
        for (int j = 0; j < sa.length; j++) {                        
            shorttb = shortToByte(sa[j]);
            ba[i] = shorttb[0];
            i++;
        }
        return ba;
    }
}
