/*
 * Exposes the kernel's stored functions over HTTP under admin/functions: export all or one
 * definition, load definitions from a request body, fetch or delete one by name, and delete one or
 * all. Each handler gets the kernel from the provider on every request and sends a plain text or
 * empty response. Exceptions from the kernel are not caught here and propagate out of the handler.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.StoredFunction;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.drasator.http.server.undertow.HttpService;

import io.undertow.server.HttpServerExchange;

import java.util.Optional;

import javax.annotation.Nonnull;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("admin/functions")
public final class StoredFunctionService implements HttpService, HTTPProtocol {

    private static final Logger LOGGER = LoggerFactory.getLogger(StoredFunctionService.class);

    private final Provider<Kernel> mKernel;

    @Inject
    StoredFunctionService(Provider<Kernel> theKernelProvider) {
        mKernel = theKernelProvider;
    }

    @Nonnull
    @Override
    public String name() {
        return "Stored Function Service";
    }

    @GET
    @Path("stored")
    public void exportStoredFunctions(HttpServerExchange theExchange) {

        // With a name query parameter, that function's definition is returned; without it, every
        // definition is joined with newlines, so two functions produce two lines.
        String aFunctions = HttpServerExchanges.Requests.parameter(theExchange, "name")
                                    .map(mKernel.get().getStoredFunctions()::get)
                                    .map(StoredFunction::getDefinition)
                                    .orElse(Joiner.on("\n").join(Iterables.transform(mKernel.get().getStoredFunctions(),
                                                                             StoredFunction::getDefinition)));

        HttpServerExchanges.Responses.sendOk(theExchange, aFunctions);
    }

    @POST
    @Path("stored")
    public void addStoredFunction(HttpServerExchange theExchange) {
        // The whole request body is read as one string and given to load(), which parses the
        // definitions.
        String aRequest = HttpServerExchanges.Requests.toString(theExchange);
        mKernel.get().getStoredFunctions().load(aRequest);
        // Success is answered with 204 and no body.
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @GET
    @Path("stored/{name}")
    public void getStoredFunction(HttpServerExchange theExchange) {
        // Taken from the path segment; the route requires it.
        String aName = ProtocolUtils.requiredParameter(theExchange, "name");

        // Calls getDefinition() directly on whatever get() returns for this name.
        String aFunction = mKernel.get().getStoredFunctions().get(aName).getDefinition();

        HttpServerExchanges.Responses.sendOk(theExchange, aFunction);
    }

    @DELETE
    @Path("stored/{name}")
    public void deleteStoredFunctionNamed(HttpServerExchange theExchange) {
        String aFunction = ProtocolUtils.requiredParameter(theExchange, "name");
        mKernel.get().getStoredFunctions().remove(aFunction);
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }

    @DELETE
    @Path("stored")
    public void deleteStoredFunction(HttpServerExchange theExchange) {
        // With a name query parameter only that function is removed; without one every stored
        // function is cleared, so a bare DELETE empties the store.
        Optional<String> aFunctionName = HttpServerExchanges.Requests.parameter(theExchange, "name");
        if (aFunctionName.isPresent()) {
            mKernel.get().getStoredFunctions().remove(aFunctionName.get());
        }
        else {
            mKernel.get().getStoredFunctions().clear();
        }
        HttpServerExchanges.Responses.sendNoContent(theExchange);
    }
}
