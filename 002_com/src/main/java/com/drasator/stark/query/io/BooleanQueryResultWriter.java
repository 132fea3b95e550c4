package com.drasator.stark.query.io;

import com.drasator.stark.query.BooleanQueryResultHandler;

/**
 * An extension of the {@link BooleanQueryResultHandler} interface that specifies methods for
 * writing boolean query results to an output source.  Typically implemented in combination with
 * a specific RDF file format.
 *
 */
public interface BooleanQueryResultWriter extends QueryResultWriter<Boolean>, BooleanQueryResultHandler {

}
