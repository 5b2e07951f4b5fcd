/*
 * Runs RequesterClient against local MockWebServers, one acting as the target and one as an HTTP
 * proxy. Each test sets up the client through its fluent setters, calls build, then sends requests
 * through get. The tests cover direct and proxied requests, no-proxy exclusions, refusal of half a
 * proxy or half a TLS setup, and a mutual TLS handshake using stores written to a temporary
 * directory.
 */
package de.dranovia.utils.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.apache.maven.plugin.MojoExecutionException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RequesterClientTest {

    /**
     * JUnit makes a new instance for each test, so every test gets fresh servers and an
     * unconfigured client.
     */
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

    /**
     * Replaces the server's host with localhost, which matches the no-proxy entry and the server
     * certificate's alternative name.
     */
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
        // A proxied request carries the absolute URL in its request line.
        assertEquals("GET http://example.test/a HTTP/1.1", proxy.takeRequest().getRequestLine());
    }

    @Test
    void noProxyHostsGoDirect() throws Exception {
        server.enqueue(new MockResponse().setBody("direct"));
        proxy.enqueue(new MockResponse().setBody("proxied"));
        proxy.enqueue(new MockResponse().setBody("proxied"));
        // Entries are split on semicolons, and the empty entry and the space before localhost are
        // ignored, as the direct answer for localhost shows.
        client.proxy(proxy.getHostName(), proxy.getPort()).noProxyHosts("other.org;; localhost").build();

        assertEquals("direct", get(local()));
        // a subdomain of an excluded host is looked up directly, and this one does not exist
        assertThrows(IOException.class, () -> get("http://api.other.org/"));
        assertEquals("proxied", get("http://example.test/"));
        // Only example.test reached the proxy.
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
        // The method reference runs client.proxy("localhost", null) at once, so the setter runs
        // before assertThrows and only build is expected to throw.
        MojoExecutionException e = assertThrows(MojoExecutionException.class, client.proxy("localhost", null)::build);
        assertEquals("You tried to set a proxy but one parameter is missing", e.getMessage());
        // The client built before the refusal still sends through the proxy.
        assertEquals("proxied", get("http://example.test/"));
    }

    /**
     * Without a key the certificate becomes a trusted entry; with one it becomes a key entry whose
     * chain is that certificate alone, and both key and store use the password secret.
     */
    private static String write(Path file, Certificate certificate, PrivateKey key) throws Exception {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        if (key == null) {
            store.setCertificateEntry("ca", certificate);
        }
        else {
            store.setKeyEntry("client", key, "secret".toCharArray(), new Certificate[] { certificate });
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        return file.toString();
    }

    @Test
    void mutualTls(@TempDir Path dir) throws Exception {
        HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0).build();
        // One CA signs both certificates.
        HeldCertificate serverCert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").signedBy(ca).build();
        HeldCertificate clientCert = new HeldCertificate.Builder().signedBy(ca).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCert)
                .addTrustedCertificate(ca.certificate()).build().sslSocketFactory(), false);
        server.requireClientAuth();
        server.enqueue(new MockResponse().setBody("mtls"));

        client.tls(write(dir.resolve("trust.p12"), ca.certificate(), null), "secret",
                write(dir.resolve("client.p12"), clientCert.certificate(), clientCert.keyPair().getPrivate()), "secret").build();
        assertEquals("mtls", get(local().replace("http:", "https:")));
        assertEquals(clientCert.certificate(), server.takeRequest().getHandshake().peerCertificates().get(0));
    }

    @Test
    void incompleteOrUnusableTlsIsRefused(@TempDir Path dir) throws Exception {
        // A trust store path given without any passwords or client certificate is refused at
        // build.
        assertThrows(MojoExecutionException.class, client.tls("trust.p12", null, null, null)::build);

        String store = write(dir.resolve("trust.p12"), new HeldCertificate.Builder().build().certificate(), null);
        // One file serves as both stores, and the wrong client password makes build fail with a
        // message naming that file.
        client.tls(store, "secret", store, "wrong");
        assertTrue(assertThrows(MojoExecutionException.class, client::build).getMessage().contains(store));
    }
}
