/*
 * Unchecked exception for failures raised by query result handlers, built from a cause, a message,
 * or both, so callers need not declare it.
 */
package com.drasator.stark.query.io;

/**
 * Base class for exceptions thrown by {@link com.drasator.stark.query.QueryResultHandler}s.
 *
 *
 */
public class QueryResultHandlerException extends RuntimeException {

    public QueryResultHandlerException(Throwable theCause) {
        super(theCause);
    }

    public QueryResultHandlerException(String theMessage) {
        super(theMessage);
    }

    public QueryResultHandlerException(String theMessage, Throwable theCause) {
        super(theMessage, theCause);
    }
}
