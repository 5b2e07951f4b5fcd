/*
 * Loads a client key store and a trust store from files, both in the platform's default key store
 * type. It turns them into key and trust managers and joins both in one TLS context for two-way
 * authentication. createAndGetSSLContext loads the client store itself and gets the trust manager
 * from getX509TrustManager, which can also be called on its own. Every checked failure is rethrown
 * with the file path in its message.
 */
package de.dranovia.utils.request;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.maven.plugin.MojoExecutionException;

/**
 * Builds the mutual TLS context. A store that cannot be read or used ends in a
 * MojoExecutionException naming its file.
 */
public final class SSLContextFactory {

    public static SSLContext createAndGetSSLContext(String clientCertPath, String trustStorePath, String clientCertPassword, String trustStorePassword) throws MojoExecutionException {
        // The client store is loaded first, so when both stores are unreadable the error names the
        // client file.
        KeyStore clientCert = loadKeyStore(clientCertPath, clientCertPassword);
        TrustManager trustManager = getX509TrustManager(trustStorePath, trustStorePassword);
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The store password must also unlock the private key entries; a key under another
            // password fails here and is reported at the catch below.
            keyManagerFactory.init(clientCert, clientCertPassword.toCharArray());

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the context use its default source of randomness.
            sslContext.init(keyManagerFactory.getKeyManagers(), new TrustManager[] { trustManager }, null);
            return sslContext;
        }
        catch (GeneralSecurityException e) {
            throw new MojoExecutionException("Unable to use the client certificate " + clientCertPath + ": " + e.getMessage(), e);
        }
    }

    public static X509TrustManager getX509TrustManager(String trustStorePath, String trustStorePassword) throws MojoExecutionException {
        KeyStore trustStore = loadKeyStore(trustStorePath, trustStorePassword);
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            // The cast expects the first manager the factory returns to be an X509TrustManager.
            return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        }
        catch (GeneralSecurityException e) {
            throw new MojoExecutionException("Unable to use the trust store " + trustStorePath + ": " + e.getMessage(), e);
        }
    }

    /**
     * Path and password must be non-null: a null reaches Path.of or toCharArray and escapes as an
     * unchecked exception, not a MojoExecutionException.
     */
    private static KeyStore loadKeyStore(String path, String password) throws MojoExecutionException {
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // A wrong password fails here with an IOException, which the catch below rewraps with
            // the path.
            keyStore.load(in, password.toCharArray());
            return keyStore;
        }
        catch (IOException | GeneralSecurityException e) {
            throw new MojoExecutionException("Unable to read the keystore " + path + ": " + e.getMessage(), e);
        }
    }
}
