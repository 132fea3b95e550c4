package com.drasator.stark.query.io;

import com.drasator.stark.io.FileFormat;

/**
 * A marker interface for defining new {@link com.drasator.stark.query.QueryResult} formats that can be parsed or written
 * by Stark
 *
 *
 */
public interface QueryResultFormat extends FileFormat {

}
