/*
 * Checks server certificates in two steps: the leaf certificate's validity period, then the whole
 * chain against the device's default trust store. Client certificates are not checked, and no
 * accepted issuers are reported.
 */
package jp.co.midetix.andconnect.entities;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CustomX509TrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String string) throws CertificateException {

    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String string) throws CertificateException {
        try {
            // A null or empty chain, or an expired or not-yet-valid leaf, ends up as
            // CertificateException "Not Valid", because every exception here is caught and
            // rethrown.
            chain[0].checkValidity();

        } catch (Exception e) {
            throw new CertificateException("Not Valid");
        }
        // 端末の既定のトラストストアで証明書チェーンを検証する
        getDefaultTrustManager().checkServerTrusted(chain, string);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /**
     * 端末の既定のX509TrustManagerを返します。
     */
    static X509TrustManager getDefaultTrustManager() throws CertificateException {
        // Builds a new factory on each call; init with a null KeyStore uses the system default
        // store. The first X509 manager is returned, and CertificateException is thrown if init
        // fails or no such manager exists.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }
}
