package net.midario.khtoolbox.utility;

public class KHByteHelper {
    
    /**
     * Create a 16 bit int from two supplied bytes.  No bounds checking.  The 
     * int value does not preserve the sign.  Its the absolute value kept.
     */
    public static int absoluteIntValueFromBytes(byte[] bytes, int byteLow, int byteHigh) {
        // Little-endian: each byte is masked to 0-255, so the result is always 0 to 65535. For
        // example, low 0x34 and high 0x12 give 0x1234 = 4660, and 0xFF, 0xFF give 65535, never -1.
        int result = ((0x00FF & bytes[byteLow]) | ((0x00FF & bytes[byteHigh]) << 8));
        return result; 
    }
    
    /**
     * Create a 16 bit int from two supplied bytes.  No bounds checking.
     * This currently does the same thing as the absolute method above.
     */
    public static int intValueFromBytes(byte[] bytes, int byteLow, int byteHigh) {
        return absoluteIntValueFromBytes(bytes, byteLow, byteHigh);
    }
}
