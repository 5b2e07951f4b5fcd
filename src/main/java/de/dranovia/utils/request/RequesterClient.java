/*
 * Builds and holds an OkHttp client whose proxy and mutual-TLS settings are first gathered through
 * chained calls to proxy, noProxyHosts and tls, then applied by build. Proxy settings become
 * either one fixed HTTP proxy or a selector that sends hosts from an exclusion list directly,
 * while the four TLS settings must be all present or all absent. Incomplete settings stop build
 * with a MojoExecutionException. newCall runs a request synchronously and needs build to have run
 * first, since client stays null until then.
 */
package de.dranovia.utils.request;

import de.dranovia.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Named;
import javax.inject.Singleton;
import javax.net.ssl.SSLContext;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.maven.plugin.MojoExecutionException;

@Named
@Singleton
public class RequesterClient {

    private String trustStorePath;
    private String clientCertPath;
    private String trustStorePassword;
    private String clientCertPassword;

    private String proxyHost;
    /**
     * An empty list means nothing is excluded, and checkAndConfigureProxy uses that emptiness to
     * pick a fixed proxy over a selector.
     */
    private List<String> noProxyHosts = new ArrayList<>();
    private Integer proxyPort;

    private OkHttpClient client;

    public RequesterClient proxy(String proxyHost, Integer proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        return this;
    }

    public RequesterClient noProxyHosts(String noProxyHosts) {
        if (noProxyHosts != null && !noProxyHosts.isBlank()) {
            // Splits on comma, pipe or semicolon without trimming, so "a.com, b.org" yields "
            // b.org"; the selector trims each entry when matching.
            this.noProxyHosts = Arrays.asList(noProxyHosts.split("[,|;]"));
        }
        else {
            this.noProxyHosts = new ArrayList<>();
        }
        return this;
    }

    public RequesterClient tls(String trustStorePath, String trustStorePassword, String clientCertPath, String clientCertPassword) {
        this.trustStorePath = trustStorePath;
        this.trustStorePassword = trustStorePassword;
        this.clientCertPath = clientCertPath;
        this.clientCertPassword = clientCertPassword;

        return this;
    }

    /**
     * Proxy checks run before TLS checks, so a partial proxy setup fails before any certificate is
     * loaded; a later call replaces the stored client.
     */
    public RequesterClient build() throws MojoExecutionException {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        checkAndConfigureProxy(builder);
        checkAndConfigureMtls(builder);

        this.client = builder.build();
        return this;
    }

    private void checkAndConfigureProxy(OkHttpClient.Builder builder) throws MojoExecutionException {
        // Host and port both set with no exclusions gives a plain proxy; both null gives a direct
        // connection; exactly one set falls through to the exception.
        if (proxyHost != null && proxyPort != null && this.noProxyHosts.isEmpty()) {
            builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
            Utils.getLog().info("Using proxy: " + this.proxyHost + ":" + this.proxyPort);
        }
        else if (proxyHost == null && proxyPort == null) {
            Utils.getLog().info("Using no proxy");
        }
        else if (proxyHost != null && proxyPort != null) {
            // Reached only when host, port and at least one exclusion entry are set, so each
            // request URI is checked against the list.
            builder.proxySelector(new ProxySelector() {

                private final Proxy proxy = new Proxy(
                        Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));

                @Override
                public List<Proxy> select(URI uri) {
                    // Suffix match on the request host against each trimmed, non-blank entry, so
                    // "example.com" also excludes "api.example.com".
                    if (noProxyHosts.stream().anyMatch(host -> !host.isBlank() && uri.getHost().endsWith(host.trim()))) {
                            return List.of(Proxy.NO_PROXY);
                    }
                    return List.of(proxy);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                    // Failures are only logged here; the selector keeps returning the same proxy
                    // afterwards.
                    Utils.getLog().error("Unable to reach uri " + uri + " via proxy: " + ioe.getMessage());
                }
            });
            Utils.getLog().info("Using proxy: " + this.proxyHost + ":" + this.proxyPort + " (except for: " + this.noProxyHosts + ")");
        }
        else {
            // one parameter is missing
            throw new MojoExecutionException("You tried to set a proxy but one parameter is missing");
        }
    }

    private void checkAndConfigureMtls(OkHttpClient.Builder builder) throws MojoExecutionException {
        Map<String, String> variableMap = new HashMap<>();
        variableMap.put("clientCertPath", clientCertPath);
        variableMap.put("trustStorePath", trustStorePath);
        variableMap.put("clientCertPassword", clientCertPassword);
        variableMap.put("trustStorePassword", trustStorePassword);

        // mTLS is enabled only when all four values are non-null; an empty string still counts as
        // set here.
        if (variableMap.values().stream().allMatch(Objects::nonNull)) {
            SSLContext sslContext = SSLContextFactory.createAndGetSSLContext(
                    clientCertPath, trustStorePath, clientCertPassword, trustStorePassword);

            // Restricts connections to the modern TLS spec and pairs the client-certificate socket
            // factory with a trust manager read from the same trust store.
            builder.connectionSpecs(List.of(ConnectionSpec.MODERN_TLS))
                    .sslSocketFactory(sslContext.getSocketFactory(), SSLContextFactory.getX509TrustManager(trustStorePath, trustStorePassword))
                    .build();
            Utils.getLog().info("Using mTLS");
        }
        else if (variableMap.values().stream().allMatch(Objects::isNull)) {
            Utils.getLog().info("Using no TLS");
        }
        else {
            // Reports each setting so the user can see which one is absent; empty strings are also
            // reported as missing.
            for(Map.Entry<String, String> entry: variableMap.entrySet()) {
                if (entry.getValue() == null || entry.getValue().isEmpty()) {
                    Utils.getLog().warn(entry.getKey() + " is missing.");
                }
                else {
                    Utils.getLog().info(entry.getKey() + " is set.");
                }
            }
            throw new MojoExecutionException("You tried to set an mTLS context but at least one parameter is missing");
        }
    }

    /**
     * Blocks until the response arrives; the caller owns the returned Response and must close it.
     */
    public Response newCall(Request request) throws IOException {
        return this.client.newCall(request).execute();
    }
}
