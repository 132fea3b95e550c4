/*
 * Boots a server in a fresh temporary home and checks the following: the health check needs no
 * credentials; the database list needs admin and answers 401 with a challenge otherwise; unknown
 * routes give 404; and the shutdown endpoint closes the listening port.
 */
package com.selrobex.drasator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/**
 * <p>Build, start and log in.</p>
 */
class StartTest {
	@Test
	void startLogInAndShutDown() throws Exception {
		final TestServer aServer = TestServer.start();

		assertEquals(200, aServer.send(aServer.request("/admin/healthcheck", null, null)).statusCode());

		assertEquals("{\"databases\":[]}", aServer.get("/admin/databases").body().replace(" ", ""));
		assertEquals(401, aServer.send(aServer.request("/admin/databases", "admin", "wrong")).statusCode());
		final var aAnonymous = aServer.send(aServer.request("/admin/databases", null, null));
		assertEquals(401, aAnonymous.statusCode());
		assertTrue(aAnonymous.headers().firstValue("WWW-Authenticate").isPresent());

		assertEquals(404, aServer.get("/no/such/route").statusCode());

		assertEquals(200, aServer.send("POST", "/admin/shutdown", null, null).statusCode());
		// The shutdown answer can arrive before the listener closes, so connecting at once could
		// still succeed.
		Thread.sleep(500);
		assertThrows(IOException.class, () -> new Socket("127.0.0.1", aServer.mPort).close());
	}
}
