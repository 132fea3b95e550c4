package com.drasator.http.server.undertow.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.common.collect.Lists;

import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;

/**
 * <p>Undertow's multipart parser, except that each uploaded file keeps the client's file name: it is moved into a temporary directory of
 * its own under that name (not copied). The files and their directories are deleted when the parser is closed or the exchange ends.</p>
 */
public final class MultiPartParserDefinition extends io.undertow.server.handlers.form.MultiPartParserDefinition {
	@Override
	public FormDataParser create(final HttpServerExchange theExchange) {
		// Undertow gives null when the request is not multipart, and no listener is added then.
		final FormDataParser aParser = super.create(theExchange);
		if (aParser == null) {
			return null;
		}

		final NamingParser aNamingParser = new NamingParser(aParser);
		// Deletes the moved files when the exchange ends, even if close is never called; proceed
		// lets the remaining listeners run.
		theExchange.addExchangeCompleteListener((theEx, theNext) -> {
			aNamingParser.deleteFiles();
			theNext.proceed();
		});
		return aNamingParser;
	}

	private final class NamingParser implements FormDataParser {
		private final FormDataParser mParser;

		private final List<Path> mFiles = Lists.newArrayList();

		NamingParser(final FormDataParser theParser) {
			mParser = theParser;
		}

		@Override
		public void parse(final HttpHandler theNext) throws Exception {
			// The renaming happens before theNext runs, so the handler only ever sees the moved
			// paths.
			mParser.parse(theExchange -> {
				rename(theExchange.getAttachment(FORM_DATA));
				theNext.handleRequest(theExchange);
			});
		}

		@Override
		public FormData parseBlocking() throws IOException {
			return rename(mParser.parseBlocking());
		}

		@Override
		public void close() throws IOException {
			deleteFiles();
			mParser.close();
		}

		@Override
		public void setCharacterEncoding(final String theEncoding) {
			mParser.setCharacterEncoding(theEncoding);
		}

		/**
		 * Synchronized with deleteFiles, which the completion listener can call, so mFiles is
		 * never changed by both at once.
		 */
		@SuppressWarnings("deprecation")
		private synchronized FormData rename(final FormData theData) throws IOException {
			// Files already moved: a later call, e.g. parseBlocking after parse, hands back the
			// same data without moving anything again.
			if (theData == null || !mFiles.isEmpty()) {
				return theData;
			}

			// Iterates over a copy of the names, since the loop removes and re-adds entries of
			// theData.
			for (String aName : Lists.newArrayList(theData)) {
				if (theData.get(aName).stream().noneMatch(FormData.FormValue::isFile)) {
					continue;
				}

				// Every value is removed and added back in its order; values that are not files go
				// back unchanged.
				for (FormData.FormValue aValue : theData.remove(aName)) {
					if (aValue.isFile()) {
						// One directory per file, so two uploads with the same client name cannot
						// clash.
						final Path aDir = Files.createTempDirectory(getTempFileLocation(), "upload");
						final Path aFile = aDir.resolve(fileName(aValue.getFileName()));
						// The directory is listed first, so the backward walk in deleteFiles
						// removes the file before it; a directory must be empty to be deleted.
						mFiles.add(aDir);
						mFiles.add(Files.move(aValue.getPath(), aFile));
						theData.add(aName, aFile, aValue.getFileName(), aValue.getHeaders());
					}
					else {
						theData.add(aName, aValue.getValue(), aValue.getCharset(), aValue.getHeaders());
					}
				}
			}
			return theData;
		}

		/** The last segment of the client's file name, or "upload" when it has none usable. */
		private String fileName(final String theFileName) {
			// Cuts at the last slash of either kind: "C:\\tmp\\a.txt" gives "a.txt", and "dir/"
			// gives "".
			final String aName = theFileName.substring(Math.max(theFileName.lastIndexOf('/'), theFileName.lastIndexOf('\\')) + 1);
			// "." and ".." are replaced, so the name never refers to aDir itself or its parent.
			return aName.isEmpty() || aName.equals(".") || aName.equals("..") ? "upload" : aName;
		}

		private synchronized void deleteFiles() {
			// the files come after their directory
			Lists.reverse(mFiles).forEach(thePath -> thePath.toFile().delete());
			// Cleared, so a second call (close, then the end of the exchange) does nothing more.
			mFiles.clear();
		}
	}
}
