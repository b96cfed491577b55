/*
 * Checks AMRUtils's PCM-to-AMR stream conversions and the frame-level AmrEncoder and AmrDecoder
 * calls. The encode and decode helpers pass whole byte arrays through the three-argument calls,
 * and other tests use them as the reference. For example, reads chunked by trickle, and the
 * two-argument overloads, must give the same bytes as these helpers. Expected sizes come from 160
 * samples a frame and 32-byte MR122 frames after the six-byte header.
 */
package solteren.amr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AMRUtilsTest {

	private static final byte[] HEADER = { '#', '!', 'A', 'M', 'R', '\n' };

	/** A 440 Hz tone at 8 kHz. */
	private static short[] tone(int samples) {
		short[] s = new short[samples];
		for (int i = 0; i < samples; i++) {
			s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
		}
		return s;
	}

	private static byte[] encode(byte[] pcm, boolean oneToOne) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AMRUtils.encodePCMtoAMR(new ByteArrayInputStream(pcm), out, oneToOne);
		return out.toByteArray();
	}

	private static byte[] decode(byte[] amr, boolean oneToOne) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AMRUtils.decodeAMRtoPCM(new ByteArrayInputStream(amr), out, oneToOne);
		return out.toByteArray();
	}

	/** Hands out at most seven bytes a read, as a slow network stream does. */
	private static InputStream trickle(byte[] bytes) {
		return new FilterInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// Capping len splits each 320-byte frame over several reads, so the test passes
				// only if AMRUtils keeps reading until a frame is whole.
				return super.read(b, off, Math.min(len, 7));
			}
		};
	}

	@Test
	void encodesTheHeaderAndOneFullRateFramePer160Samples() throws IOException {
		byte[] amr = encode(ShortAndByte.shortArray2ByteArray(tone(1600)), false);
		// The 1600 samples make ten 160-sample frames of 32 bytes each, so the output is 6 + 320 =
		// 326 bytes.
		assertEquals(HEADER.length + 10 * 32, amr.length);
		assertArrayEquals(HEADER, Arrays.copyOf(amr, HEADER.length));
		for (int frame = HEADER.length; frame < amr.length; frame += 32) {
			// The frame's mode is in bits 3 to 6 of its first byte.
			assertEquals(AmrEncoder.Mode.MR122.ordinal(), amr[frame] >> 3 & 0xF);
		}
	}

	@Test
	void decodesBackToTheTone() throws IOException {
		short[] in = tone(1600);
		short[] out = ShortAndByte.byteArray2ShortArray(decode(encode(ShortAndByte.shortArray2ByteArray(in), false), false));
		assertEquals(in.length, out.length);
		// The codec delays its output; the best correlation over a few lags must be high.
		double best = 0;
		// Lags from 0 to 80 samples are tried. The loop ends 80 before the end so that i + lag
		// stays in range, and it starts at 400 so the codec's first output is not scored.
		for (int lag = 0; lag <= 80; lag++) {
			double xy = 0, xx = 0, yy = 0;
			for (int i = 400; i < in.length - 80; i++) {
				xy += in[i] * (double) out[i + lag];
				xx += in[i] * (double) in[i];
				yy += out[i + lag] * (double) out[i + lag];
			}
			best = Math.max(best, xy / Math.sqrt(xx * yy));
		}
		assertTrue(best > 0.9, "correlation " + best);
	}

	@Test
	void emptyInputGivesTheHeaderAlone() throws IOException {
		assertArrayEquals(HEADER, encode(new byte[0], false));
		assertArrayEquals(new byte[0], decode(HEADER, false));
	}

	@Test
	void framesStayWholeOverShortReadsAndAShortLastFrameIsPaddedWithZeros() throws IOException {
		byte[] pcm = ShortAndByte.shortArray2ByteArray(tone(400));
		ByteArrayOutputStream amr = new ByteArrayOutputStream();
		// tone(400) is 800 bytes: two frames plus 160 bytes. The expected stream is the first 960
		// bytes, with the zeros from copyOf filling the third frame.
		AMRUtils.encodePCMtoAMR(trickle(pcm), amr);
		assertArrayEquals(encode(Arrays.copyOf(pcm, 3 * 320), false), amr.toByteArray());

		ByteArrayOutputStream pcmBack = new ByteArrayOutputStream();
		AMRUtils.decodeAMRtoPCM(trickle(amr.toByteArray()), pcmBack);
		assertArrayEquals(decode(amr.toByteArray(), false), pcmBack.toByteArray());

		// A final frame cut short by 10 bytes must decode exactly as it would if zero-filled back
		// to full length.
		byte[] truncated = Arrays.copyOf(amr.toByteArray(), amr.size() - 10);
		assertArrayEquals(decode(Arrays.copyOf(truncated, amr.size()), false), decode(truncated, false));
	}

	@Test
	void aFailedWriteReachesTheCaller() throws IOException {
		byte[] amr = encode(ShortAndByte.shortArray2ByteArray(tone(320)), false);
		// Takes the six header bytes, then fails like a full disk.
		OutputStream full = new OutputStream() {
			int room = HEADER.length;

			@Override
			public void write(int b) throws IOException {
				if (room-- <= 0) throw new IOException("No space left on device");
			}
		};
		// room is shared between the two calls. encode fails on its seventh byte, and by then room
		// is already spent, so decode fails on its very first write.
		assertThrows(IOException.class, () -> AMRUtils.encodePCMtoAMR(new ByteArrayInputStream(new byte[320]), full));
		assertThrows(IOException.class, () -> AMRUtils.decodeAMRtoPCM(new ByteArrayInputStream(amr), full));
	}

	@Test
	void oneToOneFormsUseOneByteASample() throws IOException {
		byte[] bytes = new byte[480];
		short[] samples = new short[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// Values stay between 28 and 228, so reading each byte unsigned gives the same sample
			// value.
			bytes[i] = (byte) (128 + 100 * Math.sin(i / 3.0));
			samples[i] = (short) (bytes[i] & 0xff);
		}
		byte[] amr = encode(bytes, true);
		assertEquals(HEADER.length + 3 * 32, amr.length);
		// One-byte input of 480 samples gives three frames that match the same values fed as
		// 16-bit samples.
		assertArrayEquals(encode(ShortAndByte.shortArray2ByteArray(samples), false), amr);

		byte[] pcm = decode(amr, true);
		// One-to-one decoding must equal normal decoding with only each sample's low byte kept.
		assertArrayEquals(ShortAndByte.shortArray2ByteArray1v1(ShortAndByte.byteArray2ShortArray(decode(amr, false))), pcm);
		assertEquals(bytes.length, pcm.length);
	}

	@Test
	void frameLevelCallsTakeEveryModeInOrder() {
		// Byte counts, header byte included, for the first eight modes. Any later mode is checked
		// only for the mode in its header.
		int[] speechFrameSizes = { 13, 14, 16, 18, 20, 21, 27, 32 };
		short[] lin = tone(160);
		// The encoder is driven through static calls with no handle, while the decoder's state is
		// the handle passed to every call. The finally block frees both even when an assertion
		// fails.
		AmrEncoder.init(0);
		long decoder = AmrDecoder.init();
		try {
			for (AmrEncoder.Mode mode : AmrEncoder.Mode.values()) {
				byte[] encoded = new byte[32];
				int bytes = AmrEncoder.encode(mode.ordinal(), lin, encoded);
				assertEquals(mode.ordinal(), encoded[0] >> 3 & 0xF, mode.name());
				if (mode.ordinal() < speechFrameSizes.length) {
					assertEquals(speechFrameSizes[mode.ordinal()], bytes, mode.name());
					short[] decoded = new short[160];
					AmrDecoder.decode(decoder, encoded, decoded);
					boolean sound = false;
					for (short s : decoded) sound |= s != 0;
					assertTrue(sound, mode.name());
				}
			}
		} finally {
			AmrEncoder.exit();
			AmrDecoder.exit(decoder);
		}
	}
}
