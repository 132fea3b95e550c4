/*
 * Reports a malformed or unreadable query result as an unchecked exception that can carry the line
 * and column where it arose, with the message gaining a location suffix only when the line is
 * known.
 */
package com.drasator.stark.query.io;

/**
 * Represents an error while reading or writing query results to an input/output stream.
 *
 *
 */
public class InvalidQueryResults extends RuntimeException {

	public static final long UNKNOWN_POSITION = -1;

	private final long mLineNumber;
	private final long mColumnNumber;

	public InvalidQueryResults(String theMessage) {
		this(theMessage, UNKNOWN_POSITION, UNKNOWN_POSITION);
	}

	public InvalidQueryResults(String theMessage, long theLineNumber, long theColumnNumber) {
		super(theMessage + location(theLineNumber, theColumnNumber));
		mLineNumber = theLineNumber;
		mColumnNumber = theColumnNumber;
	}

	public long lineNumber() {
		return mLineNumber;
	}

	public long columnNumber() {
		return mColumnNumber;
	}

	private static String location(long theLine, long theCol) {
		if (theLine < 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder(16);
		sb.append(" [L").append(theLine);
		if (theCol >= 0) {
			sb.append(":").append(theCol);
		}
		sb.append("]");
		return sb.toString();
	}
}
