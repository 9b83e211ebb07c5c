package net.midario.khtoolbox.webservices;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric with org.apache.http taken whole from the test class path (httpclient 4.5.14, the
 * build's stand-in for Android's org.apache.http.legacy library). By default android-all's 15 old
 * org.apache.http classes (conn.ssl, conn.scheme, params) win, and DefaultHttpClient then fails with
 * IncompatibleClassChangeError. Tests whose code runs DefaultHttpClient use this runner.
 */
public class ApacheHttpTestRunner extends RobolectricTestRunner {

    public ApacheHttpTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // the class too: Robolectric shares a sandbox between configurations that differ only in packages
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.").doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
    }
}
