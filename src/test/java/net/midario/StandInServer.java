package net.midario;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/**
 * The stand-in server for one test class, as a class rule: started before its tests and stopped
 * after them, since the port is shared by all test classes in the JVM.
 */
public class StandInServer extends ExternalResource {

    @Override
    protected void before() {
        // Runs before the class's first test, so every @Before already sees a running server.
        StubServer.start();
    }

    @Override
    protected void after() {
        StubServer.stop();
    }
}
