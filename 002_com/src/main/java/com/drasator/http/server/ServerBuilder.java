package com.drasator.http.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * <p> A builder to create a {@link HttpServer}
 */
public interface ServerBuilder {

	/**
	 * The minimum port acceptable to the server
	 */
	int MIN_PORT = 1024;
	/**
	 * The maximum port acceptable to the server
	 */
	int MAX_PORT = 65536;

	/**
	 * Specifies the host where the http server has to be exposed
	 * @param theHost the host name
	 * @return this builder
	 */
	@Nonnull
    default ServerBuilder host(@Nonnull final String theHost) {
			Preconditions.checkNotNull(theHost, "server host may not be null");
			set(ServerOptions.HOST, theHost);
			return this;
		}

	/**
	 * Specifies the port where the http server has to be exposed
	 * @param thePort the port number
	 * @return this builder
	 */
	@Nonnull
    default ServerBuilder port(final int thePort) {
			// The range check already excludes 0 and negatives, but those fail first, with the
			// "negative" message. The upper bound is exclusive, so accepted ports are 1024 to
			// 65535.
			Preconditions.checkArgument(thePort > 0, "the port may not be negative");
			Preconditions.checkArgument(thePort >= MIN_PORT && thePort < MAX_PORT, "port is not in range");
			set(ServerOptions.PORT, thePort);
			return this;
		}

	/**
	 * Specifies the port where the https server has to be exposed
	 * @param thePort the port number of the https server
	 * @return this builder
	 */
	@Nonnull
    default ServerBuilder sslPort(final int thePort) {
			// Same rules as port: 1024 to 65535. Nothing here requires this to differ from the
			// plain port.
			Preconditions.checkArgument(thePort > 0, "the SSL port may not be negative");
			Preconditions.checkArgument(thePort >= MIN_PORT && thePort < MAX_PORT, "SSL port is not in range");
			set(ServerOptions.SSL_PORT, thePort);
			return this;
		}

	/**
	 * Specifies a closing hook which will be called when the server starts to shutdown
	 * @param theShutdownHook the hook to be called
	 * @return this builder
	 */
	@Nonnull
    ServerBuilder onShutdown(@Nonnull final Runnable theShutdownHook);

	/**
	 * Specifies an hook which will be called when the server starts
	 * @param theStartHook the hook to be called
	 * @return this builder
	 */
    @Nonnull
    ServerBuilder onStart(@Nonnull final Runnable theStartHook);

    /**
     * Sets a specific option for the http server
     * @param theOption which option must be set
     * @param theValue the value to assign to the option
     * @param <ValueType> the type of the option
     * @return this builder
     */
	@Nonnull
    <ValueType> ServerBuilder set(@Nonnull final Option<ValueType> theOption, @Nonnull final ValueType theValue);

	/**
     * Sets all the options specified in the options param into the http server
     * @param theOptions the options to set
     * @return this builder
     */
	@Nonnull
	default ServerBuilder setAll(@Nonnull final Options theOptions) {
    	// Values go straight to set, so the null and range checks in host, port and sslPort do not
    	// run for options passed here.
    	theOptions.forEach(theOpt -> {
    		set(theOpt, theOptions.get(theOpt));
    	});
    	return this;
    }

	/**
	 * Specifies the security manager to use for the server
	 * @param theSecurityManager the manager to apply
	 * @return this builder
	 */
	@Nonnull
    ServerBuilder security(@Nonnull final org.apache.shiro.mgt.SecurityManager theSecurityManager);

	/**
	 * Build the server
	 * @return a new instance of the server
	 * @throws ServerCannotBeCreated if the server can't be created
	 */
	@Nonnull
    HttpServer build() throws ServerCannotBeCreated;

}
