/*
 * JUnit tests of the server's users, roles and permissions over HTTP, checking which requests they
 * allow (200), refuse (403) or fail to authenticate (401). The helper as sends each request with a
 * given user's credentials, and admin sends it as the administrator, who creates the users, roles
 * and grants that later requests by those users depend on. One test restarts the shared server on
 * its home directory to show that users, roles and grants persist. A last test starts a separate
 * server with security disabled.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * <p>Users, roles and permissions, their enforcement, their errors, a restart, and security disabled.</p>
 */
class SecurityTest {
	/**
	 * Reads every triple of "movies"; it needs READ on that database.
	 */
	private static final String QUERY = "/movies/query?query=" + URLEncoder.encode("select * { ?s ?p ?o }", StandardCharsets.UTF_8);

	private static TestServer mServer;

	@BeforeAll
	static void start() throws Exception {
		mServer = TestServer.start();
		assertEquals(201, mServer.createDatabase("movies").statusCode());
	}

	@AfterAll
	static void stop() throws Exception {
		mServer.close();
	}

	/**
	 * A request as theUser; theBody, if any, is JSON
	 */
	private static HttpResponse<String> as(final String theUser, final String thePassword, final String theMethod, final String thePath, final String theBody) throws Exception {
		final HttpRequest.Builder aRequest = mServer.request(thePath, theUser, thePassword)
		                                            .method(theMethod, theBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(theBody));
		return mServer.send(theBody == null ? aRequest : aRequest.header("Content-Type", "application/json"));
	}

	private static HttpResponse<String> admin(final String theMethod, final String thePath, final String theBody) throws Exception {
		return as("admin", "admin", theMethod, thePath, theBody);
	}

	private static JsonObject json(final HttpResponse<String> theResponse) {
		return JsonParser.parseString(theResponse.body()).getAsJsonObject();
	}

	/**
	 * The sequence as a new user runs it, with a restart in the middle
	 */
	@Test
	void userRoleAndPermissionLifecycle() throws Exception {
		// The password is sent as an array of single characters, and "pw1" is what logs in later,
		// so the characters are joined.
		assertEquals(201, admin("POST", "/admin/users", "{\"username\":\"ann\",\"password\":[\"p\",\"w\",\"1\"],\"superuser\":false}").statusCode());
		assertEquals(201, admin("POST", "/admin/roles", "{\"rolename\":\"reader\"}").statusCode());
		assertTrue(admin("GET", "/admin/users", null).body().contains("\"ann\""));
		assertTrue(admin("GET", "/admin/roles", null).body().contains("\"reader\""));
		// Ann authenticates but holds no grant yet, so the answer is 403 and not 401.
		assertEquals(403, as("ann", "pw1", "GET", QUERY, null).statusCode());

		assertEquals(201, admin("PUT", "/admin/permissions/role/reader", "{\"action\":\"READ\",\"resource_type\":\"db\",\"resource\":[\"movies\"]}").statusCode());
		assertEquals(204, admin("POST", "/admin/users/ann/roles", "{\"rolename\":\"reader\"}").statusCode());
		assertEquals(200, as("ann", "pw1", "GET", QUERY, null).statusCode());
		// READ on the database does not cover deleting it.
		assertEquals(403, as("ann", "pw1", "DELETE", "/admin/databases/movies", null).statusCode());
		final String aRead = "{\"action\":\"READ\",\"resource_type\":\"db\",\"resource\":[\"movies\"]";
		// A user may read their own effective permissions.
		assertEquals("{\"permissions\":[" + aRead + "}]}", as("ann", "pw1", "GET", "/admin/permissions/effective/user/ann", null).body());
		// explicit is false because the READ grant comes through the role, not from the user.
		final String aAnn = "{\"enabled\":true,\"superuser\":false,\"roles\":[\"reader\"],\"permissions\":[" + aRead + ",\"explicit\":false}]}";
		assertEquals(aAnn, admin("GET", "/admin/users/ann", null).body());
		assertEquals("{\"users\":[\"ann\"]}", admin("GET", "/admin/roles/reader/users", null).body());

		mServer.close();
		Thread.sleep(500);
		// The new server opens the same home, so the user, role and grant read back unchanged.
		mServer = TestServer.start(mServer.mHome);
		assertEquals(aAnn, admin("GET", "/admin/users/ann", null).body());
		assertEquals(200, as("ann", "pw1", "GET", QUERY, null).statusCode());

		assertEquals(200, admin("PUT", "/admin/users/ann/pwd", "{\"password\":\"pw2\"}").statusCode());
		// After the password change the old password fails authentication with 401.
		assertEquals(401, as("ann", "pw1", "GET", QUERY, null).statusCode());
		assertEquals(200, as("ann", "pw2", "GET", QUERY, null).statusCode());
		assertEquals(200, admin("PUT", "/admin/users/ann/enabled", "{\"enabled\":false}").statusCode());
		// A disabled user gets 401 even with the right password.
		assertEquals(401, as("ann", "pw2", "GET", QUERY, null).statusCode());
		assertEquals("{\"enabled\":false}", admin("GET", "/admin/users/ann/enabled", null).body());

		// The role is still held by ann, so deleting it needs force=true, which also strips it
		// from her roles.
		assertEquals(409, admin("DELETE", "/admin/roles/reader", null).statusCode());
		assertEquals(204, admin("DELETE", "/admin/roles/reader?force=true", null).statusCode());
		assertEquals("{\"roles\":[]}", admin("GET", "/admin/users/ann/roles", null).body());
		// The name is taken, so this gives 409 whatever the password.
		assertEquals(409, admin("POST", "/admin/users", "{\"username\":\"ann\",\"password\":[\"x\"]}").statusCode());
		assertEquals(404, admin("GET", "/admin/users/nobody", null).statusCode());
		assertEquals(204, admin("DELETE", "/admin/users/ann", null).statusCode());
		assertEquals(404, admin("GET", "/admin/users/ann", null).statusCode());
	}

	/**
	 * Roles replaced and removed, a user's own permissions, and the errors of the managers
	 */
	@Test
	void rolesPermissionsAndErrors() throws Exception {
		assertEquals(201, admin("POST", "/admin/users", "{\"username\":\"bo\",\"password\":[\"b\"],\"superuser\":false}").statusCode());
		assertEquals(201, admin("POST", "/admin/roles", "{\"rolename\":\"r1\"}").statusCode());
		assertEquals(201, admin("POST", "/admin/roles", "{\"rolename\":\"r2\"}").statusCode());
		assertEquals(409, admin("POST", "/admin/roles", "{\"rolename\":\"r1\"}").statusCode());
		// PUT replaces the user's whole role list with r1 and r2.
		assertEquals(200, admin("PUT", "/admin/users/bo/roles", "{\"roles\":[\"r1\",\"r2\"]}").statusCode());
		assertEquals(204, admin("DELETE", "/admin/users/bo/roles/r1", null).statusCode());
		// r1 was already removed, so removing it again gives 404.
		assertEquals(404, admin("DELETE", "/admin/users/bo/roles/r1", null).statusCode());
		assertEquals("{\"roles\":[\"r2\"]}", as("bo", "b", "GET", "/admin/users/bo/roles", null).body());
		assertEquals(404, admin("POST", "/admin/users/bo/roles", "{\"rolename\":\"nope\"}").statusCode());
		assertEquals(404, admin("DELETE", "/admin/roles/nope", null).statusCode());

		final String aWrite = "{\"action\":\"WRITE\",\"resource_type\":\"db\",\"resource\":[\"movies\"]}";
		final String aUpdate = "/movies/update?update=" + URLEncoder.encode("INSERT DATA { <urn:a> <urn:b> <urn:c> }", StandardCharsets.UTF_8);
		// Gives r2 READ only, which is not enough for the update below.
		assertEquals(201, admin("PUT", "/admin/permissions/role/r2", aWrite.replace("WRITE", "READ")).statusCode());
		assertEquals(403, as("bo", "b", "POST", aUpdate, null).statusCode());
		// A WRITE grant given to bo directly; it is listed with explicit set to true.
		assertEquals(201, admin("PUT", "/admin/permissions/user/bo", aWrite).statusCode());
		assertEquals("{\"permissions\":[" + aWrite + "]}", admin("GET", "/admin/permissions/user/bo", null).body());
		assertTrue(json(admin("GET", "/admin/users/bo", null)).getAsJsonArray("permissions").get(0).getAsJsonObject().get("explicit").getAsBoolean());
		assertEquals(200, as("bo", "b", "POST", aUpdate, null).statusCode());
		// bo holds no right to manage permissions, so he cannot give himself WRITE on every
		// database.
		assertEquals(403, as("bo", "b", "PUT", "/admin/permissions/user/bo", aWrite.replace("movies", "*")).statusCode());
		assertEquals(403, as("bo", "b", "GET", "/admin/users", null).statusCode());
		// Permissions are revoked by POST to the delete path, which answers 201; revoking again
		// finds nothing and gives 404.
		assertEquals(201, admin("POST", "/admin/permissions/user/bo/delete", aWrite).statusCode());
		assertEquals(404, admin("POST", "/admin/permissions/user/bo/delete", aWrite).statusCode());
		assertEquals(403, as("bo", "b", "POST", aUpdate, null).statusCode());

		// An unknown action, an empty password and an empty password array are each rejected with
		// 400.
		assertEquals(400, admin("PUT", "/admin/permissions/user/bo", aWrite.replace("WRITE", "FLY")).statusCode());
		assertEquals(400, admin("PUT", "/admin/users/bo/pwd", "{\"password\":\"\"}").statusCode());
		assertEquals(400, admin("POST", "/admin/users", "{\"username\":\"cy\",\"password\":[],\"superuser\":false}").statusCode());

		assertEquals(201, admin("POST", "/admin/users", "{\"username\":\"su\",\"password\":[\"s\"],\"superuser\":true}").statusCode());
		assertEquals("{\"superuser\":true}", admin("GET", "/admin/users/su/superuser", null).body());
		// A superuser reaches both the admin and the query endpoints without any grant.
		assertEquals(200, as("su", "s", "GET", "/admin/users", null).statusCode());
		assertEquals(200, as("su", "s", "GET", QUERY, null).statusCode());
		// The validity check of a user's own credentials needs no grant.
		assertEquals(200, as("bo", "b", "GET", "/admin/users/valid", null).statusCode());
	}

	@Test
	void securityDisabledRunsAsRoot() throws Exception {
		// The argument is a server setting; try-with-resources stops this second server.
		try (TestServer aServer = TestServer.start("security.disabled=true")) {
			assertEquals(200, aServer.send(aServer.request("/admin/databases", null, null)).statusCode());
			// Credentials that are given are still checked, so wrong ones still give 401.
			assertEquals(401, aServer.send(aServer.request("/admin/databases", "admin", "wrong")).statusCode());
		}
	}
}
