package com.drasator.stark.query.io;

import com.drasator.stark.query.BooleanQueryResultHandler;

/**
 * An interface for objects capable of parsing a boolean query result and reporting it to a {@link BooleanQueryResultHandler}.
 *
 *
 */
public interface BooleanQueryResultParser extends QueryResultParser<BooleanQueryResultHandler> {

}
