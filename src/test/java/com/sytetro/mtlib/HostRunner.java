package com.sytetro.mtlib;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The host's class loading. On a device, the EGL classes and the views handed to them share one
 * class loader. Robolectric leaves javax.* outside its sandbox, so EGLImpl would test CustomView's
 * holder against other android.view classes and refuse it. This runner loads
 * javax.microedition.khronos.egl inside the sandbox, and com.google.android.gles_jni uninstrumented,
 * so that their natives reach the driver stand-in in libmtlib.
 */
public class HostRunner extends RobolectricTestRunner {

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        b.doNotInstrumentPackage("com.google.android.gles_jni");
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("javax.microedition.khronos.egl.") || super.shouldAcquire(name);
            }
        };
    }
}
