/*
 * Stand-in for the key device, for the tests and the example only: it writes Linux input_event
 * records (struct timeval, type, code, value), each key followed by a sync record, to the file that
 * JEEJIO_INPUT_DEVICE names, for the native stand-in to read.
 */
package mivato.input;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

public class KeyDevice {
	private static final short EV_SYN = 0;
	private static final short EV_KEY = 1;

	/** Writes one key record for each {code, state} pair. */
	public static void write(int[]... keys) throws IOException {
		ByteBuffer records = ByteBuffer.allocate(48 * keys.length).order(ByteOrder.nativeOrder());
		for (int[] key : keys) {
			records.putLong(0).putLong(0).putShort(EV_KEY).putShort((short) key[0]).putInt(key[1]);
			records.putLong(0).putLong(0).putShort(EV_SYN).putShort((short) 0).putInt(0);
		}
		Files.write(Paths.get(System.getenv("JEEJIO_INPUT_DEVICE")), records.array());
	}
}
