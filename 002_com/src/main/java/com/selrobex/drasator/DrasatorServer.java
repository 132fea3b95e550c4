package com.selrobex.drasator;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Module;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerFactory;
import com.selrobex.common.util.ServiceLoaders;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.mgt.SecurityManager;

/**
 * <p>Starts a server on a home directory: its settings, its kernel, and the HTTP server of the enabled modules.</p>
 */
public final class DrasatorServer {
	private DrasatorServer() {
	}

	/**
	 * Starts the server on the home directory given as the argument, else by {@code DRASATOR_HOME}.
	 */
	public static void main(final String[] theArgs) throws Exception {
		// The argument takes precedence over the DRASATOR_HOME environment variable.
		final String aHome = theArgs.length > 0 ? theArgs[0] : System.getenv("DRASATOR_HOME");
		if (aHome == null) {
			System.err.println("Usage: DrasatorServer <home directory> (or set DRASATOR_HOME)");
			// Exits before start, so a null home never reaches new File.
			System.exit(1);
		}
		final Server aServer = start(new File(aHome));
		System.out.println("Drasator server listening on " + aServer.address());
	}

	/**
	 * Starts the server of the home directory. {@code POST /admin/shutdown} stops it, and its kernel.
	 */
	public static Server start(final File theHome) throws Exception {
		final DrasatorConfiguration aConfig = DrasatorConfiguration.load(theHome);
		final Kernel aKernel = new Kernel(theHome, aConfig);

		// The security manager checks against the kernel's realm. SecurityUtils holds one manager
		// per JVM, so a second start replaces it.
		final DefaultSecurityManager aSecurityManager = new DefaultSecurityManager(aKernel.getRealm());
		// each request logs in anew: no session is kept between requests
		((DefaultSessionStorageEvaluator) ((DefaultSubjectDAO) aSecurityManager.getSubjectDAO()).getSessionStorageEvaluator()).setSessionStorageEnabled(false);
		SecurityUtils.setSecurityManager(aSecurityManager);

		// Modules found through ServiceLoader, keeping only those enabled for this configuration.
		final List<Module> aModules = ServiceLoaders.instancesOf(DrasatorModule.class).stream()
		                                            .filter(theModule -> theModule.isEnabled(aConfig))
		                                            .collect(Collectors.toList());
		// Binds the same kernel and security manager built above, so every module shares them. It
		// must be added before the injector is created.
		aModules.add(new AbstractModule() {
			@Override
			protected void configure() {
				bind(Kernel.class).toInstance(aKernel);
				bind(SecurityManager.class).toInstance(aSecurityManager);
			}
		});

		// Binds to server.host and server.port, and passes every setting of the file on as server
		// options.
		return Guice.createInjector(aModules)
		            .getInstance(ServerFactory.class)
		            .createServer(new InetSocketAddress(aConfig.get(DrasatorConfiguration.HOST), aConfig.get(DrasatorConfiguration.PORT)),
		                          aConfig.getOptions(), aKernel.metrics())
		            .start();
	}
}
