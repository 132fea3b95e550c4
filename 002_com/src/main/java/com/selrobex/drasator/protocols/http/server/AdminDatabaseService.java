/*
 * Exposes administrative HTTP endpoints under "admin" that turn request parameters and bodies into
 * Kernel calls (restore, backup, repair, offline/online, copy, optimize, drop, listing, option
 * get/set and creation) and answer with JSON messages. Each handler reads path or query values
 * through requiredParameter or Requests.parameter, resolves the Kernel from the inherited provider
 * on every request, and writes one response. Apart from that provider, the service holds no state
 * shared between requests. Database creation does the most work: it parses a multipart form into
 * uploaded files and a JSON "root" part, builds a file-to-graph map and Metadata, and hands them
 * to Kernel.createDatabase.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Streams;
import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.common.rdf.model.Values;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.MoreFiles;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges.Requests;
import com.drasator.common.undertow.HttpServerExchanges.Responses;
import com.selrobex.drasator.protocols.http.JSON;
import com.drasator.http.server.undertow.HttpService;
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.jaxrs.Priority;
import com.drasator.http.server.undertow.util.MultiPartParserDefinition;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormParserFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteOrder;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.openrdf.model.IRI;
import org.openrdf.model.Resource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.selrobex.drasator.protocols.http.server.ProtocolUtils.requiredParameter;
import static com.drasator.common.undertow.HttpServerExchanges.Responses.writeJSON;

/**
 * <p>Provides access to various database operations, like optimization, creation, options retrieval, drop, etc.</p>
 */
@Path("admin")
public final class AdminDatabaseService extends KernelHttpService implements HttpService {

	/**
	 * The logger
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(AdminDatabaseService.class);
	/**
	 * Name of the multipart field that carries the JSON descriptor for database creation; every
	 * other form field must be a file upload.
	 */
	public static final String ROOT_PART = "root";

	@Inject
	AdminDatabaseService(Provider<Kernel> theKernelProvider) {
		// Handlers call mKernel.get() on each request instead of keeping the Kernel in a field.
		super(theKernelProvider);
	}

	@Override
	public String toString() {
		return name();
	}

	@Nonnull
	@Override
	public String name() {
		return "Database Admin Service";
	}

	@PUT
	@Path("restore")
	@Produces("application/json")
	public void restore(final HttpServerExchange theExchange) {
		String aFrom = requiredParameter(theExchange, "from");
		try {
			// The "from" value is URL-decoded here, so a percent escape still present after
			// retrieval, such as "%2F", becomes "/" before it reaches the kernel.
			aFrom = URLDecoder.decode(aFrom, "UTF-8");
		}
		catch (UnsupportedEncodingException aEx) {
			LOGGER.error("UTF isn't supported", aEx);
			throw new DrasatorException("UTF isn't supported");
		}

		// Defaults to false when absent; parseBoolean yields true only for "true" in any case, so
		// "yes" or "1" also mean false.
		final boolean aForce = Requests.parameter(theExchange, "force")
		                               .map(Boolean::parseBoolean)
		                               .orElse(false);

		// Left null when absent and passed to restore unchanged.
		final String aName = Requests.parameter(theExchange, "name").orElse(null);

		String aOut = mKernel.get().restore(aFrom, aForce, aName);

		writeJSON(theExchange, "{\"message\" : \"%s\"}", aOut);
	}

	@PUT
	@Path("restore_all")
	@Produces("application/json")
	public void restoreAll(final HttpServerExchange theExchange) {
		String aFrom = requiredParameter(theExchange, "from");

		// Unlike restore, "from" is not URL-decoded here and is used as a File directly.
		String aOut = mKernel.get().restoreAll(new File(aFrom));

		writeJSON(theExchange, "{\"message\" : \"%s\"}", aOut);
	}

	@PUT
	@Path("databases/{db}/backup")
	@Produces("application/json")
	public void backup(final HttpServerExchange theExchange) {
		String aDb = requiredParameter(theExchange, "db");
		final Optional<String> aTo = Requests.parameter(theExchange, "to");

		final String msg;
		// With "to" present, the decoded target goes to the two-argument backup; otherwise the
		// one-argument kernel backup picks the location.
		if (aTo.isPresent()) {
			try {
				String aToBackup = URLDecoder.decode(aTo.get(), "UTF-8");
				msg = mKernel.get().backup(aDb, aToBackup);
			}
			catch (UnsupportedEncodingException aEx) {
				LOGGER.error("UTF isn't supported", aEx);
				throw new DrasatorException("UTF isn't supported");
			}
		}
		else {
			msg = mKernel.get().backup(aDb);
		}

		writeJSON(theExchange, "{\"message\" : \"%s\"}", msg);
	}

	@PUT
	@Path("databases/backup_all")
	@Produces("application/json")
	public void backupAll(final HttpServerExchange theExchange) {
		String aTo = requiredParameter(theExchange, "to");

		// As in restoreAll, the path is not URL-decoded before becoming a File.
		String msg = mKernel.get().backupAll(new File(aTo));

		writeJSON(theExchange, "{\"message\" : \"%s\"}", msg);
	}

	@PUT
	@Path("databases/{db}/repair")
	@Produces("application/json")
	public void repair(final HttpServerExchange theExchange) {
		String aDb = requiredParameter(theExchange, "db");

		boolean repaired = mKernel.get().repair(aDb);

		String failure = "%s is not corrupted, there is nothing to repair.";
		String success = "%s was successfully repaired. You should now be able to use the database in Drasator.";

		// The kernel's boolean picks the template; for a database "sales" that needed no repair
		// the message is "sales is not corrupted, there is nothing to repair."
		String msg = String.format(repaired ? success : failure, aDb);
		writeJSON(theExchange, "{\"message\" : \"%s\"}", msg);
	}

	@PUT
	@Path("databases/{db}/offline")
	@Produces("application/json")
	@Priority(RequestPriority.ADMIN)
	public void offline(final HttpServerExchange theExchange) {
		final String aDb = requiredParameter(theExchange, "db");

		// The request body is optional; without one the default offline timeout applies.
		long aTimeout = DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT;

		// A missing Content-Length counts as 0, so the body is then ignored and the default
		// timeout stays.
		if (Requests.contentLength(theExchange).orElse(0L) > 0) {
			JsonElement aJSON = JSON.parse(Requests.toString(theExchange));

			if (!(aJSON instanceof JsonObject)) {
				theExchange.setStatusCode(400);
				writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
				return;
			}

			JsonObject aObject = (JsonObject) aJSON;

			if (!aObject.has("timeout")) {
				theExchange.setStatusCode(400);
				writeJSON(theExchange, "{ \"message\" : \"Missing required field 'timeout'\"}");
				return;
			}

			// Read as a long and handed on as milliseconds below; a value Gson cannot convert to
			// long throws from getAsLong.
			aTimeout = aObject.get("timeout").getAsLong();
		}

		final String aResult = mKernel.get().offline(aDb, aTimeout, TimeUnit.MILLISECONDS);

		writeJSON(theExchange, "{ \"message\" : \"" + aResult + "\" }");
	}

	@PUT
	@Path("databases/{db}/online")
	@Produces("application/json")
	@Priority(RequestPriority.ADMIN)
	public void online(final HttpServerExchange theExchange) {
		final String aDb = requiredParameter(theExchange, "db");

		mKernel.get().online(aDb);

		writeJSON(theExchange, "{ \"message\" : \"The database '%s' was successfully brought online\" }", aDb);
	}

	@PUT
	@Path("databases/{db}/copy")
	public void copy(final HttpServerExchange theExchange) {
		final String aDb = requiredParameter(theExchange, "db");
		final String aCopy = requiredParameter(theExchange, "to");

		mKernel.get().copy(aDb, aCopy);

		// The message is formatted before writeJSON, so no format arguments follow.
		writeJSON(theExchange, String.format("{ \"message\" : \"The copy of '%s' to a new database %s was successful.\" }", aDb, aCopy));
	}

	@PUT
	@Path("databases/{db}/optimize")
	public void optimize(final HttpServerExchange theExchange) {
		final String aDb = requiredParameter(theExchange, "db");

		mKernel.get().optimize(aDb);

		writeJSON(theExchange, "{ \"message\" : \"%s was successfully optimized.\" }", aDb);

	}

	@DELETE
	@Path("databases/{db}")
	@Produces("application/json")
	public void dropDatabase(final HttpServerExchange theExchange) {
		final String aDb = requiredParameter(theExchange, "db");

		mKernel.get().drop(aDb);

		writeJSON(theExchange, "{ \"message\" : \"The database '%s' was successfully dropped.\" }", aDb);
	}

	@GET
	@Path("databases")
	@Produces("application/json")
	@Priority(RequestPriority.ADMIN)
	public void listDatabases(final HttpServerExchange theExchange) {
		JsonArray aDbs = new JsonArray();

		// Each database name is wrapped as a JSON string, giving for example
		// {"databases":["a","b"]}.
		mKernel.get().list().stream()
		       .map(JsonPrimitive::new)
		       .forEach(aDbs::add);

		JsonObject aObj = new JsonObject();
		aObj.add("databases", aDbs);

		writeJSON(theExchange, aObj);
	}

	@PUT
	@Path("databases/{db}/options")
	@Produces("application/json")
	@Priority(RequestPriority.ADMIN)
	public void getOptions(final HttpServerExchange theExchange) {
		final String aDb = requiredParameter(theExchange, "db");

		// Only the keys of the body object are used as option names; their values are ignored.
		JsonElement aJSON = JSON.parse(Requests.toString(theExchange));

		if (!(aJSON instanceof JsonObject)) {
			theExchange.setStatusCode(400);
			writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
			return;
		}

		final Collection<String> aOptionNames = ((JsonObject) aJSON).entrySet().stream().map(Map.Entry::getKey).collect(Collectors.toList());
		final Kernel aKernel = mKernel.get();

		final Metadata aMeta = Metadata.create();

		// Names for which MetaProperties.get returns null are dropped by wrapping them in Optional
		// and flattening. Each remaining property is fetched on its own and merged into aMeta, so
		// {"known":1,"bogus":2} queries only "known".
		aOptionNames
			.stream()
		    .map(theName -> Optional.ofNullable(MetaProperties.get(theName)))
		    .flatMap(Streams.optional())
		    .forEach(theProp -> aMeta.setAll(aKernel.getOptions(aDb, ImmutableSet.of(theProp))));

		writeJSON(theExchange, JSON.GSON.toJson(aMeta));
	}

	@POST
	@Path("databases/{db}/options")
	@Consumes("application/json")
	@Produces("application/json")
	@Priority(RequestPriority.ADMIN)
	public void setOption(final HttpServerExchange theExchange) {
		final String aDb = requiredParameter(theExchange, "db");

		final String aPayload = Requests.toString(theExchange);
		final JsonElement aElem = JSON.parse(aPayload);
		final Metadata aMeta = JSON.GSON.fromJson(aElem, Metadata.class);

		Kernel aKernel = mKernel.get();

		// The existence check runs before any option is written, so an unknown database fails with
		// no setOption call made.
		if (!aKernel.list().contains(aDb)) {
			throw UnknownDatabaseException.create(aDb);
		}

		// Properties are applied one call at a time; if one throws, those applied before it stay
		// set.
		aMeta.forEach(aProp -> aKernel.setOption(aDb, aProp, aMeta.get(aProp)));

		writeJSON(theExchange, String.format("{ \"message\" : \"The option(s) for the database '%s' were successfully set.\" } ", aDb));
	}

	@POST
	@Path("databases")
	@Consumes("multipart/form-data")
	@Produces("application/json")
	public void createNewDatabase(final HttpServerExchange theExchange) throws IOException {
		// aFiles holds the ordered file list given to the kernel; aGraphs maps each path to its
		// context IRI, where null means no context was given.
		final Metadata aMeta = Metadata.create();

		final Map<java.nio.file.Path, Resource> aGraphs = new HashMap<>();
		final List<java.nio.file.Path> aFiles = new LinkedList<>();
		boolean aCopyToServer = false;

		final MultiPartParserDefinition aMultiPartParserDefinition = new MultiPartParserDefinition();

		//setup the form data parser
		final FormDataParser aParser = FormParserFactory.builder(false)
		                                                .addParser(aMultiPartParserDefinition)
		                                                .build()
		                                                .createParser(theExchange);

		aMultiPartParserDefinition.getTempFileLocation();

		// FormParserFactory returns null when no parser fits the request's content type, and then
		// the multipart section is skipped.
		if (aParser != null) {
			// parseBlocking reads the whole body synchronously, which needs the exchange switched
			// to blocking mode first.
			theExchange.startBlocking();
			final FormData aData = aParser.parseBlocking();

			//grab temp files, non-root ones
			aData.forEach(aElem -> {
				// Only the first value of each non-root field is taken; a field holding a plain
				// value rather than an upload fails the request.
				if (!ROOT_PART.equals(aElem)) {
					if (!aData.getFirst(aElem).isFile()) {
						throw new IllegalArgumentException("Not a file: " + aData.getFirst(aElem).getValue());
					}

					aFiles.add(aData.getFirst(aElem).getPath());
				}
			});

			final Deque<FormData.FormValue> aRoot = aData.get(ROOT_PART);
			if (aRoot != null && !aRoot.isEmpty()) {
				// The root part must be a JSON object; getAsJsonObject throws otherwise.
				final JsonObject aRootObj = new JsonParser().parse(aRoot.getFirst().getValue())
				                                             .getAsJsonObject();

				if (aRootObj.has("copyToServer")) {
					aCopyToServer = aRootObj.get("copyToServer").getAsBoolean();
				}

				if (aRootObj.has("options")) {
					// Options are merged before "dbname" is applied, so "dbname" replaces any name
					// set inside "options".
					aMeta.setAll(JSON.GSON.fromJson(aRootObj.getAsJsonObject("options"), Metadata.class));
				}

				if (aRootObj.has("dbname")) {
					aMeta.set(DatabaseOptions.NAME, aRootObj.get("dbname").getAsString());
				}

				if (aRootObj.has("files")) {
					aRootObj.getAsJsonArray("files")
					               .forEach(theEntry -> {
						               JsonObject aObj = theEntry.getAsJsonObject();

						               if (!aObj.has("filename")) {
							               throw new IllegalArgumentException("Missing required \"filename\" property");
						               }

						               final String aFilename = aObj.get("filename").getAsString();
						               java.nio.file.Path p = Paths.get(aFilename);

						               // A filename that exists on the server or is absolute is
						               // added as an extra file. Otherwise it is matched against
						               // the uploaded temp files, keeping the raw relative path if
						               // nothing matches; in that case nothing is added to aFiles.
						               if (Files.exists(p) || p.isAbsolute()) {
							               aFiles.add(p);
						               }
						               else {
									           // we didn't get an absolute path so we need to adjust it

							               p = selectFile(aFiles, aFilename).orElse(p);
						               }

						               IRI iri = null;
						               // An absent or empty "context" leaves the IRI null.
						               if (aObj.has("context")) {
							               final String aString = aObj.get("context").getAsString();
							               if (!Strings.isNullOrEmpty(aString)) {
								               iri = Values.iri(aString);
							               }
						               }

						               // Keyed by the resolved path, so aGraphs::get can find the
						               // context when given a temp file path from aFiles.
						               aGraphs.put(p, iri);
					               });
				}
			}
		}

		//maybe it's just options
		final Optional<String> aContentType = Requests.header(theExchange, "Content-Type");
		// Requires an exact header match, so "application/json; charset=UTF-8" does not enter this
		// branch; only the "options" member of the body is read.
		if ("application/json".equals(aContentType.orElse(null))) {
			final JsonObject aRootObj = new JsonParser().parse(new InputStreamReader(theExchange.getInputStream()))
			                                             .getAsJsonObject();

			aMeta.setAll(JSON.GSON.fromJson(aRootObj.getAsJsonObject("options"), Metadata.class));
		}

		final Kernel aKernel = mKernel.get();

		try {
			// Always stamped with the current time, replacing any creation time sent in the
			// options.
			aMeta.set(DatabaseOptions.CREATION_TIME, new DateTime(System.currentTimeMillis()));

			// aGraphs::get acts as the function from each file path to its context.
			final String aResult = aKernel.createDatabase(aMeta,
			                                              aCopyToServer,
			                                              aGraphs::get,
			                                              aFiles.toArray(new java.nio.file.Path[aFiles.size()]));

			JsonObject aObj = new JsonObject();
			aObj.add("message", new JsonPrimitive(aResult));
			// The reply is encoded in the response charset; an unsupported charset lands in the
			// catch below and becomes a 400 with the exception message as reason phrase.
			byte[] aResultBytes = aObj.toString().getBytes(Responses.charset(theExchange));

			// 201 marks that a database was created.
			theExchange.setStatusCode(201);

			Responses.contentType(theExchange, "application/json");
			Responses.contentLength(theExchange, aResultBytes.length);

			theExchange.getResponseSender()
			           .send(ByteBuffers.wrap(aResultBytes, ByteOrder.BIG_ENDIAN));
		}
		catch (UnsupportedCharsetException e) {
			theExchange.setStatusCode(400);
			theExchange.setReasonPhrase(e.getMessage());
		}

		// Reached on both the success and charset-failure paths, so the exchange is ended either
		// way.
		theExchange.endExchange();
	}

	/**
	 * Finds the first uploaded file, in list order, whose name starts with the requested base name
	 * and ends with its extension. For "data.ttl" the base is "data" and the extension "ttl", so a
	 * temp file "data123.ttl" matches. With no extension endsWith("") is true, so any name
	 * starting with the base matches.
	 */
	private Optional<java.nio.file.Path> selectFile(final List<java.nio.file.Path> theFiles, final String theFileName) {
		// we passed in a relative path so we need to do a search in the temp files for a match
		// get the file name without its extension
		final String aName = MoreFiles.getNameWithoutExtension(Paths.get(theFileName));
		final String aExt = MoreFiles.getFileExtension(Paths.get(theFileName));

		return theFiles
			.stream()
		    .filter(thePath -> {
				// pick out the matching file
			    final String aPathName = thePath.getFileName().toString();
			    return aPathName.startsWith(aName) && aPathName.endsWith(aExt);
		    })
		    .findFirst();
	}

}
