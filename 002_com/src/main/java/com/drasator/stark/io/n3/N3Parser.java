package com.drasator.stark.io.n3;

import com.selrobex.common.base.Options;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.RDFParsers;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;

/**
 * An RDFParser for the N3 format. Parsing is delegated to the Turtle parser, which is created on first use.
 */
public final class N3Parser implements RDFParser {

    private RDFParser mParser;

    @Nonnull
    @Override
    public RDFFormat format() {
        // Reports N3 even though parsing is done by the Turtle parser.
        return RDFFormats.N3;
    }

    @Override
    public void parse(@Nonnull InputStream theStream, @Nonnull RDFHandler theHandler, @Nonnull Options theOptions) throws IOException {
        if (mParser == null) {
            // Created on the first call and reused by later calls on this instance, so the N3
            // input is always read by the Turtle parser.
            mParser = RDFParsers.forFormat(RDFFormats.TURTLE).get();
        }

        mParser.parse(theStream, theHandler, theOptions);
    }
}
