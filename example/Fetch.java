/*
 * Reads proxy, no-proxy and TLS settings from system properties, builds a RequesterClient from
 * them, then sends one GET to the URL in args[0] and prints the status code and body. A missing
 * proxyPort is passed as null, because Integer.valueOf would throw on null.
 */
import de.dranovia.utils.request.RequesterClient;
import okhttp3.Request;
import okhttp3.Response;
import org.apache.maven.plugin.MojoExecutionException;

/** Sends a GET to args[0] with a RequesterClient set from -D properties named like its parameters. */
public class Fetch {

    public static void main(String[] args) throws Exception {
        String port = System.getProperty("proxyPort");
        RequesterClient client = new RequesterClient()
                .proxy(System.getProperty("proxyHost"), port == null ? null : Integer.valueOf(port))
                .noProxyHosts(System.getProperty("noProxyHosts"))
                .tls(System.getProperty("trustStorePath"), System.getProperty("trustStorePassword"),
                        System.getProperty("clientCertPath"), System.getProperty("clientCertPassword"));
        try {
            // Settings that build rejects end the program here with the refusal message, before
            // any request is sent.
            client.build();
        }
        catch (MojoExecutionException e) {
            System.out.println("Refused: " + e.getMessage());
            return;
        }
        // Try-with-resources closes the response after its body has been read.
        try (Response response = client.newCall(new Request.Builder().url(args[0]).build())) {
            System.out.println(response.code() + "\n" + response.body().string());
        }
    }
}
