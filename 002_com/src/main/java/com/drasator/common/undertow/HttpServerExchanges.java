package com.drasator.common.undertow;

import com.selrobex.common.base.Streams;
import com.selrobex.common.nio.ByteBuffers;
import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.gson.JsonElement;

import io.undertow.io.DefaultIoCallback;
import io.undertow.io.IoCallback;
import io.undertow.io.Sender;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderMap;
import io.undertow.util.HeaderValues;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Deque;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HttpServerExchanges {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpServerExchanges.class);

    private HttpServerExchanges() {
        throw new AssertionError();
    }

    /**
     * Reports when the given exchange is completed, allowing post-completion logic to execute.
     *
     * @param theExchange the exchange to track
     * @param theHandler  the handler to be called back
     * @return the exchange
     */
    public static HttpServerExchange onExchangeComplete(@Nonnull HttpServerExchange theExchange, @Nonnull Runnable theHandler) {
        // The handler runs in a finally block, so it still runs when a later listener throws. It
        // runs only after the rest of the listener chain has proceeded.
        theExchange.addExchangeCompleteListener((e, theNextListener) -> {
            try {
                theNextListener.proceed();
            } finally {
                theHandler.run();
            }
        });

        return theExchange;
    }

    public static final class Requests {

        private Requests() {
            throw new AssertionError();
        }

        /**
         * Retrieve the {@link Charset character encoding} of the exchange. If the clients charset encoding is not valid then
         * the default {@link Charsets#ISO_8859_1} is returned.
         *
         * @param theExchange the exchange to get the charset from
         * @return the exchanges request character encoding
         */
        public static Charset charset(@Nonnull HttpServerExchange theExchange) {
            try {
                // This reads the request charset of the exchange. A missing or unsupported name
                // falls back to ISO-8859-1.
                String aCharset = theExchange.getRequestCharset();
                if (aCharset == null) {
                    return Charsets.ISO_8859_1;
                }
                else {
                    return Charset.forName(aCharset);
                }
            } catch (final UnsupportedCharsetException e) {
                return Charsets.ISO_8859_1;
            }
        }

        /**
         * Returns the content-type of the request.
         *
         * @param theExchange the exchange to retrieve the header from
         * @return the content-type or an empty optional
         */
        @Nonnull
        public static Optional<MediaType> contentType(@Nonnull final HttpServerExchange theExchange) {
            return header(theExchange, Headers.CONTENT_TYPE_STRING).map(MediaType::valueOf);
        }

        /**
         * Returns the content-length of the request.
         *
         * @param theExchange the exchange to get the length from
         * @return the content-length header value
         */
        @Nonnull
        public static OptionalLong contentLength(@Nonnull HttpServerExchange theExchange) {
            String aLen = header(theExchange, Headers.CONTENT_LENGTH_STRING).orElse(null);

            // A header that is present but not numeric throws NumberFormatException rather than
            // giving an empty result.
            return aLen == null ? OptionalLong.empty() : OptionalLong.of(Long.parseLong(aLen));
        }

        /**
         * Return the specified header value.
         *
         * @param theExchange   the exchange to get the header value from
         * @param theHeaderName the name of the header value to retrieve
         * @return the header value or an empty optional
         */
        @Nonnull
        public static Optional<String> header(@Nonnull HttpServerExchange theExchange, @Nonnull String theHeaderName) {
            return HeaderMaps.get(theExchange.getRequestHeaders(), theHeaderName);
        }


        /**
         * Return the specified parameter value.
         *
         * @param theExchange  the exchange to get the parameter value from
         * @param theParamName the name of the parameter to retrieve
         * @return the parameter value or an empty optional
         */
        @Nonnull
        public static Optional<String> parameter(@Nonnull HttpServerExchange theExchange, @Nonnull String theParamName) {
            // Query parameters take precedence. Path parameters are consulted only when the query
            // has no value for the name.
            Deque<String> aValues = theExchange.getQueryParameters().get(theParamName);
            if (aValues == null || aValues.isEmpty()) {
                aValues = theExchange.getPathParameters().get(theParamName);
            }

            if (aValues == null || aValues.isEmpty()) {
                return Optional.empty();
            }
            else {
                // Only the first value is returned when the parameter was given more than once.
                return Optional.ofNullable(aValues.peek());
            }
        }

        /**
         * Return the parameter values for the specified parameter.
         *
         * @param theExchange  the exchange to get the parameter value from
         * @param theParamName the name of the parameter to retrieve
         * @return the parameter values or an empty optional
         */
        @Nonnull
        public static Optional<Deque<String>> parameters(@Nonnull HttpServerExchange theExchange, @Nonnull String theParamName) {
            Deque<String> aValues = theExchange.getQueryParameters().get(theParamName);
            if (aValues == null || aValues.isEmpty()) {
                aValues = theExchange.getPathParameters().get(theParamName);
            }

            // The deque returned is the exchange's own parameter collection, not a copy.
            return aValues == null || aValues.isEmpty() ? Optional.empty() : Optional.of(aValues);
        }

        /**
         * Returns the body of an exchange as a String.
         *
         * @param theExchange the exchange to get the body of
         * @return the body of the request
         *
         * @throws UncheckedIOException if the input stream cannot be read
         */
        @Nonnull
        public static String toString(@Nonnull final HttpServerExchange theExchange) {
            // Blocking mode is needed before getInputStream can be read on the calling thread. The
            // whole body is then held in memory as a single array.
            theExchange.startBlocking();
            try {
                final byte[] aBytes = ByteStreams.toByteArray(theExchange.getInputStream());

                Charset aCharset;
                try {
                    // An unsupported request charset is logged and decoded as ISO-8859-1 instead
                    // of failing the request.
                    aCharset = Charset.forName(theExchange.getRequestCharset());
                } catch (UnsupportedCharsetException e) {
                    LOGGER.warn("Unsupported charset {} provided, defaulting to ISO_8859_1", theExchange.getRequestCharset());
                    aCharset = Charsets.ISO_8859_1;
                }

                return new String(aBytes, aCharset);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public static final class Responses {

        private Responses() {
            throw new AssertionError();
        }

        /**
         * Retrieve the {@link Charset character encoding} of the exchange. If the clients charset encoding is not valid then
         * the default {@link Charsets#UTF_8} is returned.
         *
         * @param theExchange the exchange to get the charset from
         * @return the exchanges response character encoding
         */
        @Nonnull
        public static Charset charset(@Nonnull HttpServerExchange theExchange) {
            // Unlike the request variant, the fallback here is UTF-8, both for a missing charset
            // and for an unsupported one.
            try {
                String aCharset = theExchange.getResponseCharset();
                if (aCharset == null)
                    return Charsets.UTF_8;
                else
                    return Charset.forName(aCharset);
            } catch (final UnsupportedCharsetException e) {
                return Charsets.UTF_8;
            }
        }

        /**
         * Send a bad request response.
         *
         * @param theExchange the exchange to send the response to
         * @param theMessage  the bad request message
         */
        public static void sendBadRequest(@Nonnull HttpServerExchange theExchange,
                                          @Nonnull String theMessage) {
            theExchange.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
            theExchange.getResponseSender().send(theMessage);
            theExchange.endExchange();
        }

        /**
         * Send an ok response.
         *
         * @param theExchange the exchange to send the response to
         */
        public static void sendOk(@Nonnull HttpServerExchange theExchange) {
            theExchange.setStatusCode(HttpURLConnection.HTTP_OK)
                    .endExchange();
        }

        /**
         * Unlike the other senders, this one makes no explicit endExchange call after sending.
         */
        public static void sendOk(@Nonnull HttpServerExchange theExchange, String theMessage) {
            theExchange.setStatusCode(HttpURLConnection.HTTP_OK)
                    .getResponseSender()
                    .send(theMessage);
        }

        /**
         * Send a created response.
         *
         * @param theExchange the exchange to send the response to
         */
        public static void sendCreated(@Nonnull HttpServerExchange theExchange) {
            theExchange.setStatusCode(HttpURLConnection.HTTP_CREATED)
                    .endExchange();
        }


        /**
         * Send no content.
         *
         * @param theExchange the exchange to send no content for
         */
        public static void sendNoContent(@Nonnull HttpServerExchange theExchange) {
            theExchange.setStatusCode(HttpURLConnection.HTTP_NO_CONTENT)
                    .endExchange();
        }

        /**
         * Send a not found response.
         *
         * @param theExchange the exchange to send the response to
         * @param theMessage  the not found message
         */
        public static void sendNotFound(@Nonnull HttpServerExchange theExchange,
                                        @Nonnull String theMessage) {
            theExchange.setStatusCode(HttpURLConnection.HTTP_NOT_FOUND);
            theExchange.getResponseSender().send(theMessage);
            theExchange.endExchange();
        }

        /**
         * Send a method not allowed response.
         *
         * @param theExchange       the exchange to send the response to
         * @param theAllowedMethods the allowed methods
         */
        public static void sendMethodNotAllowed(@Nonnull HttpServerExchange theExchange,
                                                @Nonnull Iterable<HttpString> theAllowedMethods) {
            theExchange.setStatusCode(HttpURLConnection.HTTP_BAD_METHOD);
            // All allowed methods go into a single comma-joined Allow header, for example "GET,
            // POST".
            theExchange.getResponseHeaders().add(Headers.ALLOW, Streams.stream(theAllowedMethods)
                    .map(Objects::toString)
                    .collect(Collectors.joining(", ")));
            theExchange.endExchange();
        }

        public static void sendNotAcceptable(@Nonnull HttpServerExchange theExchange,
                                             @Nonnull String theMessage) {
            theExchange.setStatusCode(HttpURLConnection.HTTP_NOT_ACCEPTABLE);
            theExchange.getResponseSender().send(theMessage);
            theExchange.endExchange();
        }

        public static void sendServerError(@Nonnull HttpServerExchange theExchange,
                                           @Nonnull String theMessage) {
            theExchange.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
            theExchange.getResponseSender().send(theMessage);
            theExchange.endExchange();
        }

        /**
         * Set the {@code Content-Type} of the response.
         *
         * @param theExchange the exchange to set the content type for
         * @param theValue    the content type
         * @return the exchange
         */
        @Nonnull
        public static HttpServerExchange contentType(@Nonnull HttpServerExchange theExchange,
                                                     @Nonnull MediaType theValue) {
            // This adds a value without removing an existing one, whereas the String overload
            // replaces it.
            return addHeader(theExchange, Headers.CONTENT_TYPE, theValue.toString());
        }


        /**
         * Set the {@code Content-Type} of the response.
         *
         * @param theExchange the exchange to set the content type for
         * @param theValue    the content type
         * @return the exchange
         */
        @Nonnull
        public static HttpServerExchange contentType(@Nonnull HttpServerExchange theExchange,
                                                     @Nonnull String theValue) {
            // replace the content-type
            theExchange.getResponseHeaders().remove(Headers.CONTENT_TYPE);
            return addHeader(theExchange, Headers.CONTENT_TYPE, theValue);
        }

        /**
         * Set the {@code Content-Disposition} of the response.
         *
         * @param theExchange the exchange to set the content disposition for
         * @param theValue    the context disposition
         * @return the exchange
         */
        @Nonnull
        public static HttpServerExchange contentDisposition(@Nonnull HttpServerExchange theExchange,
                                                            @Nonnull String theValue) {
            // replace the content-disposition
            theExchange.getResponseHeaders().remove(Headers.CONTENT_DISPOSITION);
            return addHeader(theExchange, Headers.CONTENT_DISPOSITION, theValue);
        }

        /**
         * Set the {@code Content-Length} of the response.
         *
         * @param theExchange the exchange to set the content length for
         * @param theValue    the length
         * @return the exchange
         */
        @Nonnull
        public static HttpServerExchange contentLength(@Nonnull HttpServerExchange theExchange,
                                                       long theValue) {
            theExchange.setResponseContentLength(theValue);
            return theExchange;
        }

        /**
         * Add the given header value to the response.
         *
         * @param theExchange the exchange to add the header to
         * @param theHeader   the header
         * @param theValue    the value
         * @return the exchange
         */
        @Nonnull
        public static HttpServerExchange addHeader(@Nonnull HttpServerExchange theExchange,
                                                   @Nonnull HttpString theHeader,
                                                   @Nonnull String theValue) {
            theExchange.getResponseHeaders().add(theHeader, theValue);
            return theExchange;
        }

        /**
         * Write the given JSON to the response.
         *
         * @param theExchange the exchange to write the json to
         * @param theJSON     the json
         */
        public static void writeJSON(@Nonnull HttpServerExchange theExchange,
                                     @Nonnull JsonElement theJSON) {
            writeJSON(theExchange, theJSON.toString());
        }

        /**
         * Write the given JSON to the response. The arguments will be escaped before being written into the string. If more
         * control of the args is needed use {@link String#format(String, Object...)} manually.
         *
         * @param theExchange the exchange to write the json to
         * @param theFormat   the formatted json
         * @param theArgs     the json args
         */
        public static void writeJSON(@Nonnull HttpServerExchange theExchange,
                                     @Nonnull String theFormat,
                                     @Nonnull Object... theArgs) {
            // Backslashes and quotes in string arguments are escaped; other characters pass through
            // unchanged, and non-string arguments are left as they are.
            Object[] theEscapedArgs = new Object[theArgs.length];
            for (int i = 0; i < theArgs.length; i++) {
                theEscapedArgs[i] = theArgs[i] instanceof String ? ((String) theArgs[i]).replace("\\", "\\\\").replace("\"", "\\\"") : theArgs[i];
            }

            writeJSON(theExchange, String.format(theFormat, theEscapedArgs));
        }

        /**
         * Write the given JSON to the response.
         *
         * @param theExchange the exchange to write the json to
         * @param theJSON     the json
         */
        public static void writeJSON(@Nonnull HttpServerExchange theExchange,
                                     @Nonnull String theJSON) {
            // The existing Content-Type is replaced with the JSON type before the body is sent.
            contentType(theExchange, "application/json");
            // The length counts UTF-8 bytes, not characters. For example, "é" is 1 character but 2
            // bytes, so theJSON.length() would understate it.
            contentLength(theExchange, theJSON.getBytes(Charsets.UTF_8).length);
            theExchange.getResponseSender().send(theJSON);
        }
    }

    /**
     * Helpers for reading single values out of Undertow header maps.
     */
    public static final class HeaderMaps {

        /**
         * Retrieve the first header value when there may be arrays of values.
         *
         * @param theHeaders    the headers to look in
         * @param theHeaderName the header to get the value
         * @return the header or empty optional
         */
        @Nonnull
        public static Optional<String> get(@Nonnull HeaderMap theHeaders, @Nonnull String theHeaderName) {
            // The name lookup goes through HeaderMap, which matches header names without regard to
            // case.
            HeaderValues aHeaders = theHeaders.get(theHeaderName);
            if (aHeaders == null || aHeaders.isEmpty()) {
                return Optional.empty();
            }
            else {
                // Only the first of a repeated header's values is returned.
                return Optional.of(aHeaders.get(0));
            }
        }
    }

    /**
     * Streams an InputStream into a Sender one buffer at a time without blocking the IO thread.
     */
    public static final class Senders {

        public static void send(final Sender theSender, final InputStream theInputStream) throws IOException {

            // This single buffer is reused for every chunk. That works only because the next read
            // happens in onComplete, after the previous send has finished with the buffer.
            final byte[] aBuffer = new byte[8192];

            final int aRead = theInputStream.read(aBuffer);

            final ByteBuffer aWrap = ByteBuffers.wrap(aBuffer, ByteOrder.BIG_ENDIAN);
            // At end of stream read returns -1, which would be an illegal limit, so it is clamped
            // to an empty buffer.
            aWrap.limit(Math.max(aRead, 0));

            theSender.send(aWrap, new IoCallback() {
                @Override
                public void onComplete(final HttpServerExchange exchange, final Sender sender) {
                    try {
                        int aRead = theInputStream.read(aBuffer);
                        final ByteBuffer aWrap = ByteBuffers.wrap(aBuffer, ByteOrder.BIG_ENDIAN);
                        aWrap.limit(Math.max(aRead, 0));

                        // The final send is an empty buffer whose callback ends the exchange. An
                        // empty stream therefore sends two empty buffers before the exchange ends.
                        if (aRead == -1) {
                            theSender.send(aWrap, DefaultIoCallback.END_EXCHANGE);
                        }
                        else {
                            // A read of 0 bytes sends an empty chunk and keeps looping with the
                            // same callback.
                            theSender.send(aWrap, this);
                        }
                    } catch (IOException e) {
                        // A read failure is routed to onException, which ends the exchange. The
                        // input stream is not closed anywhere here.
                        onException(exchange, sender, e);
                    }
                }

                @Override
                public void onException(final HttpServerExchange exchange, final Sender sender, final IOException exception) {
                    exchange.endExchange();
                }
            });
        }
    }
}
