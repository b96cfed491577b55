/*
 * Pins ShortAndByte's two sample layouts. Two-byte samples are little-endian, low byte first. In
 * one-to-one form a byte reads as 0 to 255, and writing keeps only the low eight bits, so 300
 * (0x12C) becomes 0x2C.
 */
package solteren.amr;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ShortAndByteTest {

	@Test
	void samplesAreLittleEndian() {
		byte[] bytes = { 0x34, 0x12, (byte) 0xFE, (byte) 0xFF };
		short[] samples = { 0x1234, -2 };
		assertArrayEquals(samples, ShortAndByte.byteArray2ShortArray(bytes));
		assertArrayEquals(bytes, ShortAndByte.shortArray2ByteArray(samples));
	}

	@Test
	void oneToOneKeepsTheLowByteUnsigned() {
		assertArrayEquals(new short[] { 255, 5 }, ShortAndByte.byteArray2ShortArray1v1(new byte[] { -1, 5 }));
		assertArrayEquals(new byte[] { 0x2C, -1 }, ShortAndByte.shortArray2ByteArray1v1(new short[] { 300, -1 }));
	}
}
