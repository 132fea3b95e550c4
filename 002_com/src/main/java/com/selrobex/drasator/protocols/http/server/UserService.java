/*
 * Exposes JSON REST endpoints under admin/users for listing, creating and deleting users, changing
 * passwords, toggling the enabled flag, managing roles and reporting a user's permissions. Each
 * handler reads the decoded path parameter and parses the request body with JSON.parse, then
 * checks the body's shape. When the body is malformed it replies 400 with a JSON message and
 * returns before touching any user data. Otherwise it delegates to the kernel's user or permission
 * manager and either writes a JSON response or ends the exchange with a status code. The kernel
 * provider is the only shared state, and it is resolved on every request.
 */
package com.selrobex.drasator.protocols.http.server;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.Permission;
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
import com.drasator.http.server.undertow.RequestPriority;
import com.drasator.http.server.undertow.jaxrs.Priority;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

/**
 * <p>RESTful services for managing Drasator users.</p>
 */
@Path("admin/users")
public final class UserService implements HttpService, HTTPProtocol {

    /**
     * Kernel source; get() is called inside each handler rather than at construction, so the
     * kernel is looked up per request.
     */
    private final Provider<Kernel> mKernel;

    @Inject
    UserService(final Provider<Kernel> theKernelProvider) {
        mKernel = theKernelProvider;
    }

    @Nonnull
    @Override
    public String name() {
        return "User Service";
    }

    @GET
    @Produces("application/json")
    public void listUsers(final HttpServerExchange theExchange) {
        // Each user name from the user manager becomes one string element, e.g. users alice and
        // bob give {"users":["alice","bob"]}.
        final JsonArray aUsers = new JsonArray();
        mKernel.get()
               .getUserManager()
               .getAllUsers()
               .stream()
               .map(JsonPrimitive::new)
               .forEach(aUsers::add);
        final JsonObject aObj = new JsonObject();
        aObj.add("users", aUsers);
        HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
    }

    /**
     * Joins the string value of every element in order, so a password sent as ["se","cr","et"] or
     * ["s","e","c","r","e","t"] becomes the chars s,e,c,r,e,t; an empty array gives an empty char
     * array.
     */
    private char[] toCharArray(final JsonArray theArray) {
        final StringBuilder aBuilder = new StringBuilder();
        theArray.forEach(theElem -> aBuilder.append(theElem.getAsString()));
        return aBuilder.toString()
                       .toCharArray();
    }

    @POST
    @Consumes("application/json")
    public void addUser(final HttpServerExchange theExchange) {
        final String aInput = HttpServerExchanges.Requests.toString(theExchange);
        final JsonElement aElement = JSON.parse(aInput);
        // Anything other than a JSON object, such as an array or primitive, is rejected here
        // before any field is read.
        if (!(aElement instanceof JsonObject)) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"A JSON object is expected\"}");
            return;
        }
        final JsonObject aUserObj = (JsonObject) aElement;
        // Both fields must be present; "superuser" is optional and is checked separately below.
        if (!(aUserObj.has("username") && aUserObj.has("password"))) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"'username' and 'password' are required fields.\"}");
            return;
        }
        final String aUsername = aUserObj.get("username").getAsString();
        // The superuser flag is false unless the field is present and true; the password is taken
        // as a JSON array, unlike changePassword, which reads a plain string.
        mKernel.get()
               .getUserManager()
               .addUser(aUsername, aUserObj.has("superuser") && aUserObj.get("superuser").getAsBoolean(), toCharArray(aUserObj.get("password").getAsJsonArray()));
        // The Location header is the request URI plus the user name, e.g. /admin/users and alice
        // give /admin/users/alice.
        HttpServerExchanges.Responses.addHeader(theExchange, Headers.LOCATION, theExchange.getRequestURI() + "/" + aUsername);
        theExchange.setStatusCode(201).endExchange();
    }

    /**
     * Handles admin/users/valid with admin request priority and writes no body, so a caller learns
     * the answer from the status alone.
     */
    @GET
    @Path("valid")
    @Priority(RequestPriority.ADMIN)
    public void userValid(final HttpServerExchange theExchange) {
        theExchange.endExchange();
    }

    @PUT
    @Path("{user}/pwd")
    @Produces("application/json")
    public void changePassword(final HttpServerExchange theExchange) {
        // The user comes from the {user} path segment; the new password is read from the body's
        // "password" field.
        final String aUser = ProtocolUtils.requiredDecodedParameter(theExchange, "user");
        final JsonElement aJSON = JSON.parse(HttpServerExchanges.Requests.toString(theExchange));
        if (!(aJSON instanceof JsonObject)) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
            return;
        }
        final JsonObject aObject = (JsonObject) aJSON;
        // Without "password" the handler replies 400 and the user manager is never called; the
        // else branch is the only path that changes the password.
        if (!aObject.has("password")) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"Missing required field '" + "password" + "'\"}");
        }
        else {
            // The password here is a single JSON string turned into a char array.
            mKernel.get()
                   .getUserManager()
                   .changePassword(aUser, aObject.get("password").getAsString()
                                                 .toCharArray());
            theExchange.setStatusCode(200).endExchange();
        }
    }

    @GET
    @Path("{user}/roles")
    @Produces("application/json")
    public void getUserRoles(final HttpServerExchange theExchange) {
        final String aUser = ProtocolUtils.requiredDecodedParameter(theExchange, "user");
        writeRoles(theExchange, mKernel.get()
                                       .getUserManager()
                                       .getUserRoles(aUser));
    }

    /**
     * Wraps the role names in {"roles":[...]}; an empty collection produces {"roles":[]}.
     */
    private void writeRoles(final HttpServerExchange theExchange, final Collection<String> theRoles) {
        final JsonArray aRoles = new JsonArray();
        theRoles.stream()
                .map(JsonPrimitive::new)
                .forEach(aRoles::add);
        final JsonObject aObj = new JsonObject();
        aObj.add("roles", aRoles);
        HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
    }

    @PUT
    @Path("{user}/roles")
    @Consumes("application/json")
    public void setUserRoles(final HttpServerExchange theExchange) {
        final String aUser = ProtocolUtils.requiredDecodedParameter(theExchange, "user");
        final JsonElement aJSON = JSON.parse(HttpServerExchanges.Requests.toString(theExchange));
        if (!(aJSON instanceof JsonObject)) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
            return;
        }
        final JsonObject aObject = (JsonObject) aJSON;
        // The field must exist and be an array; a single string role is rejected with 400.
        if (!aObject.has("roles") || !aObject.get("roles").isJsonArray()) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"Missing required field '" + "roles" + "'\"}");
            return;
        }
        // The list replaces the user's roles as a whole, e.g. {"roles":["admin","reader"]} passes
        // ["admin","reader"], and an empty array passes an empty list.
        final JsonArray aArray = aObject.get("roles").getAsJsonArray();
        final List<String> aRoles = Lists.newArrayListWithExpectedSize(aArray.size());
        aArray.forEach(aRole -> aRoles.add(aRole.getAsString()));
        mKernel.get()
               .getUserManager()
               .setUserRoles(aUser, aRoles);
        theExchange.setStatusCode(200).endExchange();
    }

    @DELETE
    @Path("{user}/roles/{role}")
    @Consumes("application/json")
    public void removeUserRole(final HttpServerExchange theExchange) {
        // Both the user and the role come from the path, so this handler does not read the request
        // body.
        final String aUser = ProtocolUtils.requiredDecodedParameter(theExchange, "user");
        final String aRole = ProtocolUtils.requiredDecodedParameter(theExchange, "role");
        mKernel.get()
               .getUserManager()
               .deleteUserRole(aUser, aRole);
        theExchange.setStatusCode(204).endExchange();
    }

    @POST
    @Path("{user}/roles")
    @Consumes("application/json")
    public void addUserRole(final HttpServerExchange theExchange) {
        final String aUser = ProtocolUtils.requiredDecodedParameter(theExchange, "user");
        final JsonElement aJSON = JSON.parse(HttpServerExchanges.Requests.toString(theExchange));
        if (!(aJSON instanceof JsonObject)) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
            return;
        }
        final JsonObject aObject = (JsonObject) aJSON;
        // The role to add is read from "rolename", not "role"; a missing field gives 400.
        if (!aObject.has("rolename")) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"Missing required field '" + "rolename" + "'\"}");
            return;
        }
        else {
            mKernel.get()
                   .getUserManager()
                   .addUserRole(aUser, aObject.get("rolename")
                                              .getAsString());
        }
        // Reached only after the role was added, and replies 204 with no body.
        theExchange.setStatusCode(204).endExchange();
    }

    @GET
    @Path("{user}/enabled")
    @Produces("application/json")
    public void userEnabled(final HttpServerExchange theExchange) {
        final String aUser = ProtocolUtils.requiredDecodedParameter(theExchange, "user");
        final JsonObject aObj = new JsonObject();
        // Replies {"enabled":true|false} as reported by the user manager.
        aObj.addProperty("enabled", mKernel.get()
                                  .getUserManager()
                                  .isUserEnabled(aUser));
        HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
    }

    @GET
    @Path("{user}/superuser")
    @Produces("application/json")
    public void isSuper(final HttpServerExchange theExchange) {
        final String aUser = ProtocolUtils.requiredDecodedParameter(theExchange, "user");
        final JsonObject aObj = new JsonObject();
        // Replies {"superuser":true|false} as reported by the user manager.
        aObj.addProperty("superuser", mKernel.get()
                                  .getUserManager()
                                  .isSuperUser(aUser));
        HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
    }

    @PUT
    @Path("{user}/enabled")
    @Produces("application/json")
    public void setUserEnabled(final HttpServerExchange theExchange) {
        final String aUser = ProtocolUtils.requiredDecodedParameter(theExchange, "user");
        final JsonElement aJSON = JSON.parse(HttpServerExchanges.Requests.toString(theExchange));
        if (!(aJSON instanceof JsonObject)) {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"JsonObject expected\"}");
            return;
        }
        final JsonObject aObject = (JsonObject) aJSON;
        // Any primitive passes this check; Gson's getAsBoolean returns the boolean itself or
        // parses the text, so "true" gives true while 1 or "yes" give false.
        if (aObject.has("enabled") && aObject.get("enabled").isJsonPrimitive()) {
            mKernel.get()
                   .getUserManager()
                   .setUserEnabled(aUser, aObject.get("enabled")
                                                              .getAsBoolean());
        }
        else {
            theExchange.setStatusCode(400);
            HttpServerExchanges.Responses.writeJSON(theExchange, "{ \"message\" : \"Missing required field '" + "enabled" + "' or it is the wrong type\"}");
            return;
        }
        // Reached only after the flag was set, because the else branch returns.
        theExchange.setStatusCode(200).endExchange();
    }

    @DELETE
    @Path("{user}")
    public void deleteUser(final HttpServerExchange theExchange) {
        // Replies 204 once the user manager's deleteUser returns.
        final String aUser = ProtocolUtils.requiredDecodedParameter(theExchange, "user");
        mKernel.get()
               .getUserManager()
               .deleteUser(aUser);
        theExchange.setStatusCode(204).endExchange();
    }

    @GET
    @Path("{user}")
    @Produces("application/json")
    public void getUser(final HttpServerExchange theExchange) {
        // Builds one object with the fields enabled, superuser, roles and permissions, fetching
        // the kernel again for each value.
        final String aUser = ProtocolUtils.requiredDecodedParameter(theExchange, "user");
        final JsonObject aObj = new JsonObject();
        aObj.addProperty("enabled", mKernel.get()
                                  .getUserManager()
                                  .isUserEnabled(aUser));
        aObj.addProperty("superuser", mKernel.get()
                                     .getUserManager()
                                     .isSuperUser(aUser));
        final JsonArray aRoles = new JsonArray();
        mKernel.get()
               .getUserManager()
               .getUserRoles(aUser).forEach(aRoles::add);
        aObj.add("roles", aRoles);
        final JsonArray aPermissions = new JsonArray();
        // Only the user's explicit permissions, used below to tag each effective permission.
        final Collection<Permission> aExplicitPerms = mKernel.get()
                                                             .getPermissionManager()
                                                             .getUserPerms(aUser);
        // Lists the effective permissions, each written as
        // {"action":...,"resource_type":...,"resource":[...],"explicit":...}.
        mKernel.get()
               .getPermissionManager()
               .getEffectiveUserPerms(aUser)
               .forEach(thePermission -> {
                   final JsonObject aPermObj = new JsonObject();
                   aPermObj.add("action", new JsonPrimitive(thePermission.getActionType().name()));
                   aPermObj.add("resource_type", new JsonPrimitive(thePermission.getResourceType().id()));
                   final JsonArray aResources = new JsonArray();
                   thePermission.getResourceNames().stream().map(JsonPrimitive::new).forEach(aResources::add);
                   aPermObj.add("resource", aResources);
                   // Explicit is true when an equal permission is in the explicit collection, and
                   // false when the permission is only effective.
                   aPermObj.addProperty("explicit", aExplicitPerms.contains(thePermission));
                   aPermissions.add(aPermObj);
               });
        aObj.add("permissions", aPermissions);
        HttpServerExchanges.Responses.writeJSON(theExchange, aObj);
    }
}
