package com.drasator.stark.query.io;

/**
 * Represents an error while writing query results to an output stream.  This is
 * typically thrown by the {@link com.drasator.stark.query.QueryResultHandler} implementations
 *
 *
 */
public class ResultWritingFailed extends RuntimeException {

    /**
     * Unchecked, so it can pass out of handler callbacks such as the Stream.forEach call used
     * while writing rows.
     */
    public ResultWritingFailed(Throwable theCause) {
        super(theCause);
    }

    public ResultWritingFailed(String theMessage) {
        super(theMessage);
    }

    public ResultWritingFailed(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }
}
