/*
 * Declares how HttpServices are obtained for a server from a ServerContext. The context carries
 * the server's options, a separate set of per-context options that get reads and append extends,
 * and a shutdown hook. The create factories start with empty context options and, unless a hook is
 * passed, use a hook that does nothing.
 */
package com.drasator.http.server.undertow;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.google.common.util.concurrent.Runnables;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * <p>An {@link HttpServiceLoader} provides a mechanism for discovering addition {@link HttpService}s on the classpath. </p>
 */
public interface HttpServiceLoader {

	@Nonnull
	Iterable<HttpService> services(@Nonnull ServerContext theContext);

	public interface ServerContext {

		@Nonnull
		<Value> ServerContext append(final Option<Value> theKey, final Value theValue);

		@Nonnull
		<Value> Optional<Value> get(@Nonnull Option<Value> theKey);

		@Nonnull
		Options options();

		@Nonnull
		Runnable shutdownHook();

		static ServerContext create() {
			return new DefaultServerContext(Options.empty(), Options.empty(), Runnables.doNothing());
		}

		static ServerContext create(Options theServerOptions) {
			return new DefaultServerContext(theServerOptions, Options.empty(), Runnables.doNothing());
		}

		static ServerContext create(Options theServerOptions, Runnable theShutdownHook) {
			return new DefaultServerContext(theServerOptions, Options.empty(), theShutdownHook);
		}

		final class DefaultServerContext implements ServerContext {

			private final Options mServerOptions;

			private final Options mContextOptions;

			private final Runnable mShutdownHook;

			DefaultServerContext(final Options theServerOptions, final Options theContextOptions, final Runnable theShutdownHook) {
				mServerOptions = theServerOptions;
				mContextOptions = theContextOptions;
				mShutdownHook = theShutdownHook;
			}

			@Override
			@Nonnull
			public <Value> Optional<Value> get(@Nonnull final Option<Value> theKey) {
				// Reads only the context options, never the server options; a null result becomes
				// an empty Optional.
				return Optional.ofNullable(mContextOptions.get(theKey));
			}

			@Override
			@Nonnull
			public <Value> ServerContext append(final Option<Value> theKey, final Value theValue) {
				// Builds a new context from a copy of the context options with the value set,
				// keeping the same server options and shutdown hook.
				return new DefaultServerContext(mServerOptions, mContextOptions.copy().set(theKey, theValue), mShutdownHook);
			}

			@Override
			@Nonnull
			public Options options() {
				return mServerOptions;
			}

			@Override
			@Nonnull
			public Runnable shutdownHook() {
				return mShutdownHook;
			}
		}
	}
}
