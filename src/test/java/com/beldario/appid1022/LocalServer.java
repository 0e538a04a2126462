/*
 * Starts the server before setting the proxy port, because the port is known only once the server
 * runs. After a test the proxy properties are cleared first and then the server stops. A shutdown
 * failure is rethrown unchecked, since after() declares no exceptions.
 */
package com.beldario.appid1022;

import org.junit.rules.ExternalResource;

import java.io.IOException;

import okhttp3.mockwebserver.MockWebServer;

/**
 * The app's servers for a test: a MockWebServer that the app's fixed host names reach through
 * the JVM's proxy setting (http.proxyHost / http.proxyPort), cleared again after the test.
 */
public class LocalServer extends ExternalResource {

    public final MockWebServer server = new MockWebServer();

    @Override
    protected void before() throws IOException {
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @Override
    protected void after() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        try {
            server.shutdown(); // harmless when a test already shut it down
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
