/*
 * Robolectric runner that keeps one backend for every test. The backend, Gson and this class are
 * loaded outside the per-test sandboxes, so the static field below is a single field rather than
 * one copy per sandbox.
 */
package com.velrero.user;

import backend.Backend;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner whose sandboxes share one backend replacement (stubs/server) on the app's default ports:
 * the backend classes are loaded once, outside the sandboxes.
 */
public class AppTestRunner extends RobolectricTestRunner {
    private static Backend backend;

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.")
                .doNotAcquirePackage("com.google.gson.")
                .doNotAcquireClass(AppTestRunner.class.getName())
                .build();
    }

    /** The backend the app talks to; started on first use. */
    public static synchronized Backend backend() {
        // Started lazily under the class lock. 18080 is the HTTP port api() posts to, and 18081 is
        // the app's default socket port.
        if (backend == null) backend = Backend.start(18080, 18081);
        return backend;
    }
}
