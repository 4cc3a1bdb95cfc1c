/*
 * Adapts a JSSE SSLContext to Apache's SSLSocketFactory, so both createSocket overrides take
 * sockets from that context instead of the superclass's own setup. The first constructor builds a
 * TLS context that uses CustomX509TrustManager, and the second takes a ready-made context.
 * Hostname checking stays with the superclass settings.
 */
package jp.co.midetix.andconnect.entities;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class CustomSSLSocketFactory extends SSLSocketFactory {
    /**
     * The field initializer runs before either constructor body, and the second constructor then
     * replaces this context.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public CustomSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);


        TrustManager tm = new CustomX509TrustManager();
        sslContext.init(null, new TrustManager[]{tm}, null);
    }


    public CustomSSLSocketFactory(SSLContext context) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        // The superclass gets no keystore here; server certificate checks come from the trust
        // managers of the given context.
        super((KeyStore) null);
        sslContext = context;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
