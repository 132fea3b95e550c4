/*
 * Turns throwables raised while serving a request into HTTP error responses. sendErrorResponse
 * walks the registered handlers in insertion order and uses the first whose test accepts the
 * throwable. If none does, fallback calls writeError. The static list starts with a handler that
 * sends 400 for RequiredParameterMissing and grows through add, so a later registration cannot
 * take over a throwable that an earlier handler already accepts. writeError takes its status from
 * statusCode and writes either a JSON body or, once the response has begun, a trailer.
 */
package com.drasator.http.server.undertow;

import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.drasator.common.undertow.HttpServerExchanges;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.protocol.http.HttpAttachments;
import io.undertow.util.HeaderMap;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.StatusCodes;

import java.util.Collection;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ErrorHandling {

	private static final Logger LOGGER = LoggerFactory.getLogger(ErrorHandling.class);

	/**
	 * Static and shared by every caller of add and sendErrorResponse; insertion order decides
	 * which handler wins.
	 */
	private static final Collection<ErrorHandler> mErrorHandlers = Lists.newLinkedList();

	public interface ErrorHandler extends Predicate<Throwable>, BiConsumer<Throwable, HttpServerExchange> {
		@Override
		void accept(Throwable theThrowable, HttpServerExchange theExchange);

		@Override
		boolean test(Throwable theThrowable);
	}

	private static final class DefaultErrorHandler implements ErrorHandler {
		private final BiConsumer<Throwable, HttpServerExchange> mHandler;

		private final Predicate<Throwable> mFilter;

		public DefaultErrorHandler(Predicate<Throwable> theFilter, BiConsumer<Throwable, HttpServerExchange> theHandler) {
			mFilter = theFilter;
			mHandler = theHandler;
		}

		@Override
		public void accept(Throwable theThrowable, HttpServerExchange theExchange) {
			mHandler.accept(theThrowable, theExchange);
		}

		@Override
		public boolean test(Throwable theThrowable) {
			return mFilter.test(theThrowable);
		}
	}

	static {
		// Answers through sendBadRequest, so these errors bypass writeError and are not logged by
		// it.
		mErrorHandlers.add(new DefaultErrorHandler(RequiredParameterMissing.class::isInstance, (e, r) -> HttpServerExchanges.Responses.sendBadRequest(r, e.getMessage())));
	}

	/**
	 * Accepts every throwable, so it is only reached when no registered handler matched.
	 */
	public static final ErrorHandler fallback = new DefaultErrorHandler((t) -> true, ErrorHandling::writeError);

	public static void sendErrorResponse(@Nonnull Throwable theError, @Nonnull HttpServerExchange theExchange) {
		mErrorHandlers.stream()
		              .filter(theHandler -> theHandler.test(theError))
		              .findFirst()
		              .orElse(fallback)
		              .accept(theError, theExchange);
	}

	public static void add(@Nonnull Class<? extends Throwable> theClass, @Nonnull BiConsumer<Throwable, HttpServerExchange> theHandler) {
		add(theClass::isInstance, theHandler);
	}

	public static void add(@Nonnull Predicate<Throwable> theFilter, @Nonnull BiConsumer<Throwable, HttpServerExchange> theHandler) {
		mErrorHandlers.add(new DefaultErrorHandler(theFilter, theHandler));
	}

	public static void add(@Nonnull ErrorHandler theHandler) {
		mErrorHandlers.add(theHandler);
	}

	/**
	 * Example: IllegalArgumentException gives 400, UnknownTransactionException gives 404, and a
	 * NullPointerException stays at 500.
	 */
	public static int statusCode(@Nonnull Throwable theException) {
		// in the general case return an internal error
		int aCode = StatusCodes.INTERNAL_SERVER_ERROR;

		if (theException instanceof RequiredParameterMissing || theException instanceof IllegalArgumentException) {
			aCode = StatusCodes.BAD_REQUEST;
		}
		else if (theException instanceof UnknownDatabaseException || theException instanceof UnknownTransactionException) {
			aCode = StatusCodes.NOT_FOUND;
		}

		return aCode;
	}

	public static void writeError(@Nonnull Throwable theError, @Nonnull HttpServerExchange theExchange) {
		LOGGER.error("Unexpected error on the server", theError);

		JsonObject aObj = new JsonObject();
		// A throwable with a null message still produces text in the body and trailer.
		String aValue = Optional.ofNullable(theError.getMessage())
		                        .orElse("There was an unexpected error on the server.");
		aObj.addProperty("message", aValue);

		int aCode = statusCode(theError);

		// Once the response has started, the status and headers can no longer change, so the
		// message goes into a response trailer and no JSON body is written.
		if (theExchange.isResponseStarted()) {
			HeaderMap trailers = new HeaderMap();
			// A new trailer map is attached under this key, replacing any trailers attached
			// earlier.
			theExchange.putAttachment(HttpAttachments.RESPONSE_TRAILERS, trailers);

			trailers.add(HttpString.tryFromString("Drasator-Error-Message"), aValue);
		}
		else {
			theExchange.setStatusCode(aCode);

			// this header must be removed in case it was already set when the error occurred but no response
			// was sent to the client yet
			theExchange.getResponseHeaders()
			           .remove(Headers.TRANSFER_ENCODING);

			HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
		}
	}

	/**
	 * Static utility only; construction always throws.
	 */
	private ErrorHandling() {
		throw new AssertionError();
	}
}
