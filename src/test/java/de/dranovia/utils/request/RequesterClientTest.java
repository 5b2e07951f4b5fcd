package de.dranovia.utils.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RequesterClientTest {

    private final MockWebServer server = new MockWebServer();
    private final MockWebServer proxy = new MockWebServer();
    private final RequesterClient client = new RequesterClient();

    @AfterEach
    void close() throws IOException {
        server.close();
        proxy.close();
    }

    private String get(String url) throws IOException {
        try (Response response = client.newCall(new Request.Builder().url(url).build())) {
            return response.body().string();
        }
    }

    private String local() {
        return server.url("/").newBuilder().host("localhost").build().toString();
    }

    @Test
    void directRequest() throws Exception {
        server.enqueue(new MockResponse().setBody("direct"));
        client.build();
        assertEquals("direct", get(server.url("/a").toString()));
    }

    @Test
    void fixedProxy() throws Exception {
        proxy.enqueue(new MockResponse().setBody("proxied"));
        client.proxy(proxy.getHostName(), proxy.getPort()).build();
        assertEquals("proxied", get("http://example.test/a"));
        assertEquals("GET http://example.test/a HTTP/1.1", proxy.takeRequest().getRequestLine());
    }

    @Test
    void noProxyHostsGoDirect() throws Exception {
        server.enqueue(new MockResponse().setBody("direct"));
        proxy.enqueue(new MockResponse().setBody("proxied"));
        proxy.enqueue(new MockResponse().setBody("proxied"));
        client.proxy(proxy.getHostName(), proxy.getPort()).noProxyHosts("other.org; localhost").build();

        assertEquals("direct", get(local()));
        // a subdomain of an excluded host is looked up directly, and this one does not exist
        assertThrows(IOException.class, () -> get("http://api.other.org/"));
        assertEquals("proxied", get("http://example.test/"));
        assertEquals(1, proxy.getRequestCount());

        // blank input clears the list: the fixed proxy takes every request again
        client.noProxyHosts(" ").build();
        assertEquals("proxied", get(local()));
        assertEquals(2, proxy.getRequestCount());
    }

    @Test
    void halfAProxyIsRefusedAndTheClientBeforeStays() throws Exception {
        proxy.enqueue(new MockResponse().setBody("proxied"));
        client.proxy(proxy.getHostName(), proxy.getPort()).build();
        for (Integer port : new Integer[] { null, 3128 }) {
            client.proxy(port == null ? "localhost" : null, port);
            MojoExecutionException e = assertThrows(MojoExecutionException.class, client::build);
            assertEquals("You tried to set a proxy but one parameter is missing", e.getMessage());
        }
        assertEquals("proxied", get("http://example.test/"));
    }
}
