/*
 * Converts raw PCM audio to AMR and back by driving the native encoder and decoder. Encoding reads
 * the whole input into a list of 160-sample frames first, then writes the "#!AMR\n" magic and
 * encodes each frame in mode MR122 between AmrEncoder.init and exit. Decoding skips that magic,
 * reads fixed 32-byte chunks, decodes each into 160 samples and writes them back as bytes. The
 * oneToOne flag picks one byte per sample instead of two little-endian bytes, in both directions.
 */
package solteren.amr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * setup java -Djava.library.path=path of lib
 * 
 */
public class AMRUtils {

	/**
	 * Written before the first encoded frame; the decoder skips exactly this many bytes.
	 */
	private static final byte[] header = { '#', '!', 'A', 'M', 'R', '\n' };
	
	static final int SAMPLE_RATE   = 8000;
	/**
	 * 160 samples at SAMPLE_RATE 8000 is one 20 ms frame (160 / 8000 = 0.02 s).
	 */
	static final int PCM_FRAME_SIZE = 160;
	/**
	 * The decoder reads its input in chunks of this size, so each chunk is handed to the native
	 * decoder as one frame.
	 */
	static final int AMR_FRAME_SIZE = 32;

	/**
	 * Uses two bytes per sample.
	 */
	public static void encodePCMtoAMR(InputStream input, OutputStream output)
			throws IOException {
		encodePCMtoAMR(input, output, false);
	}

	public static void encodePCMtoAMR(InputStream input, OutputStream output,
			boolean oneToOne) throws IOException {
		// Every frame is held in memory before any output is written, so memory grows with input
		// length.
		List<short[]> pcmList = new LinkedList<short[]>();
		// one byte per sample in 1:1 mode, two bytes per sample otherwise
		byte pcm[] = new byte[PCM_FRAME_SIZE * (oneToOne ? 1 : 2)];
		int reads = -1;
		// Each frame is read whole; a short last frame is padded with zero samples.
		while ((reads = input.readNBytes(pcm, 0, pcm.length)) > 0) {
			// The buffer is reused, so without this fill a short frame's tail would keep bytes
			// from the previous frame.
			Arrays.fill(pcm, reads, pcm.length, (byte) 0);
			short shortpcm[] = null;
			if (oneToOne) {
				shortpcm = ShortAndByte.byteArray2ShortArray1v1(pcm);
			} else {
				shortpcm = ShortAndByte.byteArray2ShortArray(pcm);
			}
			pcmList.add(shortpcm);
		}
		output.write(header);
		// Must run before any encode call; the native state is released in the finally block
		// below.
		AmrEncoder.init(0);
		System.out.println("encodePCMtoAMR::no of pcm frames::"
				+ pcmList.size());
		try {
			while (pcmList.size() > 0) {
				// Removing from the head of a LinkedList is constant-time and lets consumed frames
				// be freed.
				short[] cur = pcmList.remove(0);
				// Sized to the 160-sample count, which leaves room for the encoded frame; only the
				// encodeBytes returned are written.
				byte amrBytes[] = new byte[cur.length];
				int encodeBytes = AmrEncoder.encode(
						AmrEncoder.Mode.MR122.ordinal(), cur, amrBytes);
				output.write(amrBytes, 0, encodeBytes);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			AmrEncoder.exit();
		}
	}

	public static void decodeAMRtoPCM(InputStream input, OutputStream output)
			throws IOException {
		decodeAMRtoPCM(input, output, false);
	}

	public static void decodeAMRtoPCM(InputStream input, OutputStream output,
			boolean oneToOne) throws IOException {
		// The returned handle is passed to every decode call and freed by exit in the finally
		// block.
		long decoder = AmrDecoder.init();
		byte amr[] = new byte[AMR_FRAME_SIZE];
		// Skips the six magic bytes that encodePCMtoAMR writes.
		input.skip(header.length);
		try {
			int reads = -1, nofAMRs = 0;
			// Each frame is read whole; a truncated last frame is padded with zeros.
			while ((reads = input.readNBytes(amr, 0, amr.length)) > 0) {
				Arrays.fill(amr, reads, amr.length, (byte) 0);
				byte tamr[] = amr.clone();
				// A new 160-sample buffer per frame, filled by the native decode.
				short pcms[] = new short[PCM_FRAME_SIZE];
				AmrDecoder.decode(decoder, tamr, pcms);
                nofAMRs++;
				byte bpcms[] = null;
				if (oneToOne) {
					// In 1:1 mode only each sample's low byte is written.
					bpcms = ShortAndByte.shortArray2ByteArray1v1(pcms);
				} else {
					bpcms = ShortAndByte.shortArray2ByteArray(pcms);
				}
				output.write(bpcms, 0, bpcms.length);
			}
			System.out.println("decodeAMRtoPCM.no of AMR frames::"+nofAMRs);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			AmrDecoder.exit(decoder);
		}
	}

}
