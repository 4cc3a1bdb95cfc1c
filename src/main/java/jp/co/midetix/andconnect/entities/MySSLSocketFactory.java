/*
 * Adapts Apache's SSLSocketFactory to a TLS context whose trust manager is defined inline, and
 * both createSocket overrides take sockets from that context. Server chains are rejected when null
 * or empty. A single certificate also has its validity period checked, and every chain is then
 * checked against the device's default trust store.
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
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {

	SSLContext sslContext = SSLContext.getInstance("TLS");

	public MySSLSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		X509TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
			}

			public void checkServerTrusted(X509Certificate[] chain,
					String authType) throws CertificateException {
				// These are IllegalArgumentException, which is unchecked, so callers that catch
				// only CertificateException do not handle them.
				if (chain == null) {
					throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
				}

				if (!(chain.length > 0)) {
					throw new IllegalArgumentException("checkServerTrusted: X509Certificate is empty");
				}

				// Only a chain with one certificate gets this explicit date check; longer chains
				// are judged by the default trust manager alone.
				if (chain.length == 1) {
					chain[0].checkValidity();
				}

				// 端末の既定のトラストストアで証明書チェーンを検証する
				CustomX509TrustManager.getDefaultTrustManager().checkServerTrusted(chain, authType);
			}

			public X509Certificate[] getAcceptedIssuers() {
				return null;
			}

		};

		// No key managers means no client certificate is offered, and a null SecureRandom leaves
		// the random source to the JSSE default.
		sslContext.init(null, new TrustManager[] { tm }, null);
	}

	@Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host,
        port, autoClose);
    }

	@Override
    public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
    }
}
