/*
 * Loads the async-profiler native library while the Guice module is configured, and publishes the
 * profiler as a platform MBean. Outside Windows, it picks a library name for the OS. If that
 * library is bundled on the classpath, it is copied to a temp directory and loaded from there;
 * otherwise the default loader is used. Failures, including link errors, are logged and swallowed,
 * so startup continues without profiling.
 */
package com.drasator.profiler;

import com.selrobex.common.OS;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorModule;
import com.google.common.io.MoreFiles;
import com.google.common.io.Resources;
import com.google.inject.AbstractModule;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.file.Files;

import javax.management.ObjectName;

import one.profiler.AsyncProfiler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncProfilerModule extends AbstractModule implements DrasatorModule {
    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncProfilerModule.class);

    @Override
    public boolean isEnabled(DrasatorConfiguration theConfiguration) {
        // The module is enabled in every configuration, and the OS check happens in configure.
        return true;
    }

    @Override
    protected void configure() {
        try {
            if (OS.isWindows()) {
                LOGGER.info("Async-profiler is not available in Windows.");
                return;
            }

            // Any OS that is neither Windows nor Mac gets the Linux library.
            String libName = OS.isMac() ? "libasyncProfilerMacOSX.so" : "libasyncProfilerLinux.so";

            // The leading slash resolves the name from the classpath root rather than this
            // package.
            URL url = AsyncProfilerModule.class.getResource("/" + libName);

            AsyncProfiler asyncProfiler;
            if (url != null) {
                File tmpDir = Files.createTempDirectory("async-profiler").toFile();
                tmpDir.deleteOnExit();
                File nativeLibTmpFile = new File(tmpDir, libName);
                // Delete-on-exit runs in reverse order of registration, so the file goes before
                // its directory and the directory is empty when it is removed.
                nativeLibTmpFile.deleteOnExit();
                Resources.asByteSource(url).copyTo(MoreFiles.asByteSink(nativeLibTmpFile.toPath()));

                LOGGER.info("Loading async-profiler native lib at tmpPath[{}]", nativeLibTmpFile);
                asyncProfiler = AsyncProfiler.getInstance(nativeLibTmpFile.getAbsolutePath());
            } else {
                LOGGER.info("No native libs found in jar, letting the normal load mechanisms figure it out.");
                asyncProfiler = AsyncProfiler.getInstance();
            }
            // If this name is already registered, the call throws, and the catch below logs it.
            ManagementFactory.getPlatformMBeanServer().registerMBean(
                    asyncProfiler,
                    new ObjectName("one.profiler:type=AsyncProfiler")
            );
        } catch (UnsatisfiedLinkError | Exception e) {
            // UnsatisfiedLinkError is an Error, not an Exception, so it has to be named here to be
            // caught.
            LOGGER.warn("We failed to load libasyncProfiler. Profile command will not be available.", e);
        }
    }
}
