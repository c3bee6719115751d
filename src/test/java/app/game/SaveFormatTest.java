/*
 * Round-trips arrays through GameCanvas.writeArray and readArray, checking that type codes 0-4
 * (String, int, short, byte, boolean) come back equal, that null and empty arrays read back as
 * null, and that a nonzero length reads raw values with no count before them.
 */
package app.game;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

// The save record and every content file rest on GameCanvas.writeArray / readArray.
public class SaveFormatTest {
	private static Object roundTrip(Object array, int type) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GameCanvas.writeArray(new DataOutputStream(bytes), array, type);
		// Passing length 0 makes readArray take the element count from the stream that writeArray
		// produced.
		return GameCanvas.readArray(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0, type);
	}

	@Test
	public void everyTypeRoundTrips() {
		assertArrayEquals(new String[] { "勇者", "" }, (String[]) roundTrip(new String[] { "勇者", "" }, 0));
		assertArrayEquals(new int[] { -1, Integer.MAX_VALUE, 0 }, (int[]) roundTrip(new int[] { -1, Integer.MAX_VALUE, 0 }, 1));
		assertArrayEquals(new short[] { -32768, 7 }, (short[]) roundTrip(new short[] { -32768, 7 }, 2));
		assertArrayEquals(new byte[] { -128, 0, 127 }, (byte[]) roundTrip(new byte[] { -128, 0, 127 }, 3));
		assertTrue(java.util.Arrays.equals(new boolean[] { true, false }, (boolean[]) roundTrip(new boolean[] { true, false }, 4)));
	}

	@Test
	public void nullAndEmptyReadBackAsNull() {
		for (int type = 0; type <= 4; type++) {
			assertNull(roundTrip(null, type));
		}
		// An empty array reads back as null, the same as a null one.
		assertNull(roundTrip(new int[0], 1));
	}

	@Test
	public void fixedLengthReadsNoPrefix() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(5);
		out.writeInt(-6);
		// Length 2 reads exactly two ints, so the stream holds only 5 and -6 and no count.
		int[] read = (int[]) GameCanvas.readArray(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 2, 1);
		assertArrayEquals(new int[] { 5, -6 }, read);
	}
}
