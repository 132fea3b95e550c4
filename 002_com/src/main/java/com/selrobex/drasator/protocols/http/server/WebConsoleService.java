/*
 * Serves the web console's two HTML pages from the webconsole directory under the configured
 * Drasator location. The root path returns index.html, and a per-database path first opens and
 * closes a connection, then returns webconsole.html. serve sets the headers and streams the file
 * through Undertow's response sender. Its callback closes the file channel and ends the exchange
 * whether the transfer completes or fails.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.DrasatorConfiguration;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpServiceLoader;

import io.undertow.io.IoCallback;
import io.undertow.io.Sender;
import io.undertow.server.HttpServerExchange;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;

import javax.annotation.Nonnull;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>HTTP protocol service delivering the HTML pages of the Drasator web console.</p>
 */
public final class WebConsoleService extends KernelHttpService implements HTTPProtocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebConsoleService.class);

    /**
     * The sub directory within the server root which will contain all of the web content
     */
    public static final String WEB_ROOT = "webconsole";

    /**
     * All console pages are resolved against this directory under the Drasator home location.
     */
    private final File mContent;

    /**
     * The content directory is fixed here, so the pages are always resolved against the location
     * as it stands at construction.
     */
    public WebConsoleService(HttpServiceLoader.ServerContext theContext) {
        super(theContext);
        mContent = new File(DrasatorConfiguration.LOCATION, WEB_ROOT);
    }

    @Nonnull
    @Override
    public String name() {
        return "Web Console";
    }

    @GET
    @Produces("text/html")
    public void rootConsole(final HttpServerExchange theExchange) throws Exception {
        serve(theExchange, "index.html");
    }

    @Path("{db}")
    @GET
    @Produces("text/html")
    public void dbConsole(final HttpServerExchange theExchange) throws Exception {
        // opening a connection checks access to the requested database before serving the page
        openConnection(theExchange, true).close();
        serve(theExchange, "webconsole.html");
    }

    private void serve(final HttpServerExchange theExchange,
                       final String theFile) throws Exception {

        // A missing page is answered with 404 and a warning rather than an exception.
        final java.nio.file.Path aFile = mContent.toPath().resolve(theFile);
        if (!Files.exists(aFile)) {
            LOGGER.warn("Missing required root webconsole file {}", theFile);
            theExchange.setStatusCode(404);
            theExchange.endExchange();
            return;
        }

        HttpServerExchanges.Responses.contentType(theExchange, MediaType.TEXT_HTML_TYPE);
        // The length is taken from the file size before streaming, so the client knows how many
        // bytes to expect.
        HttpServerExchanges.Responses.contentLength(theExchange, Files.size(aFile));
        theExchange.setStatusCode(200);

        final FileChannel aOpen = FileChannel.open(aFile);

        // The transfer is asynchronous, so the channel cannot be closed when this method returns;
        // the callback closes it and ends the exchange.
        theExchange.getResponseSender().transferFrom(aOpen, new IoCallback() {
            @Override
            public void onComplete(final HttpServerExchange exchange, final Sender sender) {
                try {
                    aOpen.close();
                } catch(IOException e) {
                }

                exchange.endExchange();
            }

            @Override
            public void onException(final HttpServerExchange exchange, final Sender sender, final IOException exception) {
                // Failure takes the same path as completion, so the channel is closed and the
                // exchange ended in both cases.
                onComplete(exchange, sender);
            }
        });
    }
}
