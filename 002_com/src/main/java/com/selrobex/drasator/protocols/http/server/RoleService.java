/*
 * Admin endpoints under admin/roles backed by the kernel's role manager. They list all roles,
 * create a role named in a JSON body, delete a role with an optional force flag, and list the
 * users that hold a role. Read endpoints answer with a JSON object holding a single array. Write
 * endpoints answer with a status code and no body, plus a Location header on creation.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.drasator.common.undertow.HttpServerExchanges;
import com.drasator.http.HTTPProtocol;
import com.selrobex.drasator.protocols.http.JSON;
import com.drasator.http.server.undertow.HttpService;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.net.HttpURLConnection;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

@Path("admin/roles")
public final class RoleService implements HttpService, HTTPProtocol {

		private final Provider<Kernel> mKernel;

		@Inject
		RoleService(Provider<Kernel> theKernelProvider) {
				mKernel = theKernelProvider;
		}

		@Override
      @Nonnull
		public String name() {
				return "Role Service";
		}

		@GET
      @Produces("application/json")
		public void listRoles(final HttpServerExchange theExchange) {

				final JsonArray aRoles = new JsonArray();

				// Each role name becomes a JSON string, so the response looks like
				// {"roles":["a","b"]}.
				mKernel.get().getRoleManager().getAllRoles().stream().map(JsonPrimitive::new).forEach(aRoles::add);

				JsonObject aObj = new JsonObject();
				aObj.add("roles", aRoles);

				HttpServerExchanges.Responses.writeJSON(theExchange, aObj);

		}

		@POST
      @Consumes("application/json")
		public void addRole(final HttpServerExchange theExchange) {
				final String aInput = HttpServerExchanges.Requests.toString(theExchange);

				final JsonElement aElement = JSON.parse(aInput);

				if (!(aElement instanceof JsonObject)) {
						theExchange.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
						HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"A JSON object is expected\"}");
						return;
				}

				JsonObject aRoleObj = aElement.getAsJsonObject();

				if (!aRoleObj.has("rolename")) {
						theExchange.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
						HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"'rolename' is a required fields.\"}");
						return;
				}

				String aRoleName = aRoleObj.get("rolename").getAsString();

				mKernel.get().getRoleManager().addRole(aRoleName);

				// The Location header is the request URI plus "/" plus the name as given, not
				// encoded; for example, POST /admin/roles with {"rolename":"reader"} answers 201
				// with Location /admin/roles/reader.
				HttpServerExchanges.Responses.addHeader(theExchange, Headers.LOCATION, theExchange.getRequestURI() + "/" + aRoleName)
		                    .setStatusCode(HttpURLConnection.HTTP_CREATED)
		                    .endExchange();
		}

		@DELETE
		@Path("{role}")
		public void deleteRole(final HttpServerExchange theExchange) {
				String aRole = ProtocolUtils.requiredDecodedParameter(theExchange, "role");

				// Boolean.parseBoolean is true only for "true" in any letter case, so an absent
				// parameter or a value such as "yes" or "1" gives false.
				boolean aIsForce = HttpServerExchanges.Requests.parameter(theExchange, "force").map(Boolean::parseBoolean).orElse(false);

				// The force flag is passed to the role manager unchanged; how a role that is still
				// in use is handled is decided there.
				mKernel.get().getRoleManager().deleteRole(aRole, aIsForce);

				theExchange.setStatusCode(HttpURLConnection.HTTP_NO_CONTENT).endExchange();
		}

		@GET
		@Path("/{role}/users")
      @Produces("application/json")
		public void getUsersWithRole(final HttpServerExchange theExchange) {
				// The decoded role name is passed to the role manager, and each user it returns
				// becomes a JSON string in {"users":[...]}.
				String aRole = ProtocolUtils.requiredDecodedParameter(theExchange, "role");

				JsonArray aUsers = new JsonArray();

				mKernel.get().getRoleManager().getUsersWithRole(aRole).stream().map(JsonPrimitive::new).forEach(aUsers::add);

				JsonObject aObj = new JsonObject();
				aObj.add("users", aUsers);

				HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
		}
}
