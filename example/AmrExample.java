/*
 * Hands the opened input and output files to one AMRUtils call, chosen by the first argument, and
 * the try-with-resources closes both files afterwards, including when the call throws.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import solteren.amr.AMRUtils;

/**
 * Encodes a raw 8 kHz mono PCM file (16-bit little-endian) into an .amr file, or decodes an .amr
 * file back to PCM. A fourth argument, 1v1, takes PCM as one byte a sample.
 */
public class AmrExample {
	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: AmrExample encode|decode IN OUT [1v1]");
			System.exit(2);
		}
		// Only the exact word 1v1 switches to one-byte samples. Any other fourth argument, and any
		// argument after it, is ignored.
		boolean oneToOne = args.length > 3 && args[3].equals("1v1");
		try (InputStream in = new FileInputStream(args[1]); OutputStream out = new FileOutputStream(args[2])) {
			if (args[0].equals("encode")) {
				AMRUtils.encodePCMtoAMR(in, out, oneToOne);
			} else {
				AMRUtils.decodeAMRtoPCM(in, out, oneToOne);
			}
		}
	}
}
