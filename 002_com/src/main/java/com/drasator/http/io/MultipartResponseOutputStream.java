package com.drasator.http.io;

import com.google.common.base.Charsets;
import com.google.common.net.MediaType;

import io.netty.util.internal.ThreadLocalRandom;
import io.undertow.util.Headers;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <p>An output stream for rendering mulitpart responses.
 *
 * <p>The responses use multipart to allow the server to return multiple results before everything is available,
 * such as for streaming partial results.
 *
 */
public final class MultipartResponseOutputStream extends OutputStream {
	private final OutputStream mOutputStream;
	private final String mBoundary;

	/**
	 * Create a new multipart response output stream, which will wrap the provided output stream.
	 *
	 * @param theOutputStream the output stream to write the response to
	 * @param theBoundary the boundary to use separate each part
	 */
	public MultipartResponseOutputStream(final OutputStream theOutputStream, String theBoundary) {
		mOutputStream = theOutputStream;
		mBoundary = theBoundary;
	}

	/**
	 * Write the multipart boundary
	 *
	 * @param theContentType the MIME media type to use for the current part
	 * @throws IOException
	 */
	public void writeBoundary(MediaType theContentType) throws IOException {
		// Layout is "\r\n\r\n--<boundary>\r\nContent-Type: <type>\r\n\r\n". The first part is also
		// preceded by the two line breaks. Bytes use the part's charset, or UTF-8 when it has
		// none.
		byte[] aBoundary = String.format("\r\n\r\n--%s\r\n%s: %s\r\n\r\n", mBoundary, Headers.CONTENT_TYPE, theContentType).getBytes(theContentType.charset().or(Charsets.UTF_8));

		write(aBoundary);
	}

	/**
	 * Return a new, random boundary to use, which is then written by {@link #writeBoundary(com.google.common.net.MediaType)}.
	 *
	 */
	public static String generateBoundary() {
		// This gives 64 random bits in hex: 1 to 16 digits, with no leading zeros, so the length
		// varies. Long.toHexString is already lowercase.
		return Long.toHexString(ThreadLocalRandom.current().nextLong()).toLowerCase();
	}

	@Override
	public void close() throws IOException {
		// Closing this stream also closes the wrapped stream.
		mOutputStream.close();
	}

	@Override
	public void flush() throws IOException {
		mOutputStream.flush();
	}

	@Override
	public void write(final byte[] theBytes) throws IOException {
		mOutputStream.write(theBytes);
	}

	@Override
	public void write(final byte[] theBytes, final int theOffset, final int theLength) throws IOException {
		// Every write delegates straight to the wrapped stream. Nothing is buffered here.
		mOutputStream.write(theBytes, theOffset, theLength);
	}

	@Override
	public void write(final int theByte) throws IOException {
		mOutputStream.write(theByte);
	}

}
