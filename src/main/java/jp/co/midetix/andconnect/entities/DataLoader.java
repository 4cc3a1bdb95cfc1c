/*
 * Runs one HTTPS GET for a full URI and returns the response. TLS goes through
 * CustomSSLSocketFactory, built on a context that checks servers with CustomX509TrustManager. The
 * response body is buffered in memory before the connection manager is shut down, so it can still
 * be read afterwards.
 */
package jp.co.midetix.andconnect.entities;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DataLoader {

    public HttpResponse secureLoadData(String keyCode) throws ClientProtocolException, IOException, NoSuchAlgorithmException, KeyManagementException, URISyntaxException, KeyStoreException, UnrecoverableKeyException {


        SSLContext sslContext =  SSLContext.getInstance("TLS");
        TrustManager[] trustManager = new TrustManager[] {new CustomX509TrustManager()};
        sslContext.init(null, trustManager, new SecureRandom());

        HttpClient httpClient = new DefaultHttpClient();
        SSLSocketFactory sslSocket = new CustomSSLSocketFactory(sslContext);
        // Host names are checked with Apache's browser-compatible verifier.
        sslSocket.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        ClientConnectionManager ccm = httpClient.getConnectionManager();
        SchemeRegistry sr = ccm.getSchemeRegistry();
        // https on port 443 is registered in the first client's scheme registry; the second client
        // shares that connection manager, so the registration applies to it.
        sr.register(new Scheme("https", sslSocket, 443));

        DefaultHttpClient defaultHttpClient = new DefaultHttpClient(ccm, httpClient.getParams());
        // keyCode must be a full URI; anything else fails with URISyntaxException before a request
        // is sent.
        HttpGet httpGet = new HttpGet(new URI(keyCode));

        HttpResponse host_response;
        try {
            host_response = defaultHttpClient.execute(httpGet);
            if (host_response.getEntity() != null) {
                // Buffering reads the whole body now, because the connections are released just
                // after.
                host_response.setEntity(new BufferedHttpEntity(host_response.getEntity()));
            }
        } finally {
            // Shutdown runs even when execute throws, and the exception still reaches the caller.
            ccm.shutdown();
        }

        return  host_response;
    }
}
