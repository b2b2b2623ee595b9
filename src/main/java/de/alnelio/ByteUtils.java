package de.alnelio;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteUtils {
	private static ByteBuffer buffer = ByteBuffer.allocate(16);

	public static  byte[] longToBytes(long x, long y) {
	    buffer.putLong(x);
	    buffer.putLong(y);
	    byte[] ret = buffer.array();
	    buffer.rewind();
	    return ret;
	}

}
