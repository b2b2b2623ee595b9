package de.alnelio;

import java.nio.ByteBuffer;

public class ByteUtils {
	/**
	 * Writes x then y in big-endian order, so x fills bytes 0-7 and y fills bytes 8-15.
	 */
	public static  byte[] longToBytes(long x, long y) {
	    ByteBuffer buffer = ByteBuffer.allocate(16); // each call gets its own array
	    buffer.putLong(x);
	    buffer.putLong(y);
	    return buffer.array();
	}

}
