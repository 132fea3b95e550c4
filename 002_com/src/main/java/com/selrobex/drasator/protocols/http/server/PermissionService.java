/*
 * Admin endpoints under admin/permissions that read, add and delete permissions for roles and
 * users through the kernel's permission manager. The GET handlers take a decoded name from the
 * path and render the returned collection through writePermissions. The PUT and POST handlers
 * share createPermission, which parses and validates the JSON body. When validation fails,
 * createPermission writes a 400 response itself and returns empty, so callers touch the manager
 * only when a permission was built. The kernel is fetched from the provider on each request.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.protocols.http.UrlUtil;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;
import com.google.common.collect.Lists;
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

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("admin/permissions")
public final class PermissionService implements HttpService, HTTPProtocol {

	private static final Logger LOGGER = LoggerFactory.getLogger(PermissionService.class);

	private final Provider<Kernel> mKernel;

	@Inject
	PermissionService(Provider<Kernel> theKernelProvider) {
			mKernel = theKernelProvider;
	}

	@Override
   @Nonnull
	public String name() {
			return "Permissions";
	}

	@GET
	@Path("role/{role}")
   @Produces("application/json")
	public void getRolePermissions(HttpServerExchange theExchange) {

		// Role names are decoded by requiredDecodedParameter, while the user handlers below read
		// the raw value and decode it with UrlUtil; both paths hand a decoded name to the manager.
		String aRole = ProtocolUtils.requiredDecodedParameter(theExchange, "role");

		writePermissions(theExchange, mKernel.get().getPermissionManager().getRolePerms(aRole));
	}

	@GET
	@Path("user/{user}")
   @Produces("application/json")
	public void getUserPermissions(HttpServerExchange theExchange) {
		String aUser = ProtocolUtils.requiredParameter(theExchange, "user");
		aUser = UrlUtil.decodeUrl(aUser);
		writePermissions(theExchange, mKernel.get().getPermissionManager().getUserPerms(aUser));
	}

	@GET
	@Path("effective/user/{user}")
   @Produces("application/json")
	public void getEffectiveUserPermissions(HttpServerExchange theExchange) {
		String aUser = ProtocolUtils.requiredParameter(theExchange, "user");
		aUser = UrlUtil.decodeUrl(aUser);
		writePermissions(theExchange, mKernel.get().getPermissionManager().getEffectiveUserPerms(aUser));
	}

	/**
	 * Produces {"permissions":[{"action":..., "resource_type":..., "resource":[...]}]} with one
	 * object per permission in the collection's iteration order; an empty collection gives
	 * {"permissions":[]}.
	 */
	private void writePermissions(HttpServerExchange theExchange, Collection<Permission> thePermissions) {
		JsonArray aPermList = new JsonArray();

		thePermissions.forEach(thePermission -> {
			JsonObject aPermObj = new JsonObject();
			// The action is written by its enum constant name and the resource type by its id(),
			// which are the string forms createPermission reads back through ActionType.fromString
			// and Permissions.type.
			aPermObj.add("action", new JsonPrimitive(thePermission.getActionType().name()));
			aPermObj.add("resource_type", new JsonPrimitive(thePermission.getResourceType().id()));

			JsonArray aResources = new JsonArray();
			thePermission.getResourceNames().stream().map(JsonPrimitive::new).forEach(aResources::add);
			aPermObj.add("resource", aResources);

			aPermList.add(aPermObj);
		});

		JsonObject aObj = new JsonObject();
		aObj.add("permissions", aPermList);

		HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
	}

	@PUT
	@Path("role/{role}")
   @Consumes("application/json")
	public void addRolePermission(HttpServerExchange theExchange) {

		// createPermission has already written a 400 body when this is empty.
		Optional<Permission> aPerm = createPermission(theExchange, "role");

		aPerm.ifPresent(thePerm -> {
			mKernel.get().getPermissionManager().addRolePerm(thePerm);
			// 201 is set only when a permission was built and stored.
			theExchange.setStatusCode(201);
		});
		// Runs on both paths, ending the exchange after either the stored permission or the error
		// response written by createPermission.
		theExchange.endExchange();
	}

	/**
	 * theVar is the name of the path parameter, "role" or "user", and its decoded value becomes
	 * the owner passed to Permissions.create. The checks run in order: the body must be a JSON
	 * object, it must have "action", "resource_type" and "resource", and "resource" must be an
	 * array. Each failing check writes its own 400 message and returns empty.
	 */
	private Optional<Permission> createPermission(HttpServerExchange theExchange, String theVar) {
		String aRole = ProtocolUtils.requiredDecodedParameter(theExchange, theVar);

		JsonElement aParse = JSON.parse(HttpServerExchanges.Requests.toString(theExchange));

		// A JSON array or primitive body fails this check, as does any value that is not a
		// JsonObject.
		if (!(aParse instanceof JsonObject)) {
			theExchange.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"A JSON object is expected\"}");
			return Optional.empty();
		}

		JsonObject aPermObj = aParse.getAsJsonObject();

		if (!aPermObj.has("action") || !aPermObj.has("resource_type") || !aPermObj.has("resource")) {
			theExchange.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"'action', 'resource_type', and 'resource' are all required " + "fields.\"}");
			return Optional.empty();
		}

		if (!aPermObj.get("resource").isJsonArray()) {
			theExchange.setStatusCode(HttpURLConnection.HTTP_BAD_REQUEST);
			HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"'resource' should be an array of resource tokens.\"}");
			return Optional.empty();
		}

		JsonArray aResourcesArray = aPermObj.get("resource").getAsJsonArray();

		List<String> aResources = Lists.newArrayListWithExpectedSize(aResourcesArray.size());
		// Each element is read with getAsString, so a numeric token such as 5 becomes "5"; an
		// empty array gives an empty resource list.
		aResourcesArray.forEach(aArrayElem -> aResources.add(aArrayElem.getAsString()));

		// The action and resource type strings are converted by ActionType.fromString and
		// Permissions.type; no validation of their values happens in this method.
		Permission aPerm = Permissions.create(aRole,
		                                      ActionType.fromString(aPermObj.get("action").getAsString()),
		                                      Permissions.type(aPermObj.get("resource_type").getAsString()),
		                                      aResources);
		return Optional.of(aPerm);
	}

	@PUT
	@Path("user/{user}")
   @Consumes("application/json")
	public void addUserPermission(HttpServerExchange theExchange) {
		Optional<Permission> aPerm = createPermission(theExchange, "user");

		// Here the exchange is ended only on success; on a validation failure, the 400 response
		// written by createPermission is what the client receives.
		aPerm.ifPresent(thePerm -> {
			mKernel.get().getPermissionManager().addUserPerm(thePerm);
			theExchange.setStatusCode(201).endExchange();
		});
	}
	
	@POST
	@Path("user/{user}/delete")
   @Consumes("application/json")
	public void deleteUserPermission(HttpServerExchange theExchange) {
		Optional<Permission> aPerm = createPermission(theExchange, "user");

		aPerm.ifPresent(thePerm -> {
			// Deletion is driven by the same body format and validation as adding, with the user
			// taken from the path.
			mKernel.get().getPermissionManager().deleteUserPerm(thePerm);
			theExchange.setStatusCode(201).endExchange();
		});
	}

	@POST
	@Path("role/{role}/delete")
   @Consumes("application/json")
	public void deleteRolePermission(HttpServerExchange theExchange) {
			Optional<Permission> aPerm = createPermission(theExchange, "role");

			aPerm.ifPresent(thePerm -> {
					mKernel.get().getPermissionManager().deleteRolePerm(thePerm);
					theExchange.setStatusCode(201).endExchange();
			});
	}
}
