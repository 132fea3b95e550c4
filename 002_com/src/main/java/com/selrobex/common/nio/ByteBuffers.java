/*
 * Wraps an array in a ByteBuffer of the given byte order. The buffer shares the array, so writes
 * through either show in both.
 */
package com.selrobex.common.nio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>ByteBuffer helpers.</p>
 */
public final class ByteBuffers {
	private ByteBuffers() {
	}

	public static ByteBuffer wrap(final byte[] theBytes, final ByteOrder theOrder) {
		return ByteBuffer.wrap(theBytes).order(theOrder);
	}
}
