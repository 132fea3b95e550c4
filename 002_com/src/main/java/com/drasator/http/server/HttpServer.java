package com.drasator.http.server;

/**
 * <p> An HTTP server aimed to answer Drasator requests
 */
public interface HttpServer {
	/**
     * Start the HTTP server
     */
	void start();

    /**
     * Terminates the HTTP server
     */
	void stop();
}
