package com.selrobex.common.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.annotation.Nullable;

import com.google.common.io.ByteSource;
import com.google.common.io.MoreFiles;

/**
 * <p>An output stream kept in memory up to a threshold, then in a temporary file, whose data is read back as a {@link ByteSource}.
 * Whoever uses the file deletes it.</p>
 */
public final class ByteSourceOutputStream extends OutputStream {
	private final long mThreshold;

	private ByteArrayOutputStream mMemory = new ByteArrayOutputStream();

	private OutputStream mOut = mMemory;

	private Path mFile;

	private long mCount;

	private ByteSourceOutputStream(final long theThreshold) {
		mThreshold = theThreshold;
	}

	/** A stream that moves to a file once more than the threshold bytes are written. */
	public static ByteSourceOutputStream create(final long theThreshold) {
		return new ByteSourceOutputStream(theThreshold);
	}

	@Override
	public void write(final int theByte) throws IOException {
		// A single byte goes through the array path, so it is counted toward the threshold too.
		write(new byte[] { (byte) theByte }, 0, 1);
	}

	@Override
	public void write(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
		// Moves once the total would exceed the threshold: with 10, writing 8 bytes then 3 gives
		// 11 and moves; with 0, the first non-empty write moves.
		if (mFile == null && mCount + theLength > mThreshold) {
			mFile = Files.createTempFile("data", ".tmp");
			mOut = new BufferedOutputStream(Files.newOutputStream(mFile));
			// The bytes held in memory go first, so the file holds everything in write order.
			mMemory.writeTo(mOut);
			// The in-memory buffer is dropped; from here on, asByteSource reads the file.
			mMemory = null;
		}
		mOut.write(theBytes, theOffset, theLength);
		mCount += theLength;
	}

	@Override
	public void flush() throws IOException {
		mOut.flush();
	}

	@Override
	public void close() throws IOException {
		mOut.close();
	}

	/** The file holding the data, or null while it is in memory; writing ends here, as the stream is closed. */
	@Nullable
	public Path getFile() throws IOException {
		// Closing flushes the buffered stream, so the file is complete when it is returned.
		close();
		return mFile;
	}

	/** The data written; writing ends here, as the stream is closed. */
	public ByteSource asByteSource() throws IOException {
		close();
		// The in-memory case gives a copy of the bytes written so far.
		return mFile == null ? ByteSource.wrap(mMemory.toByteArray()) : MoreFiles.asByteSource(mFile);
	}
}
