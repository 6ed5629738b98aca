/*
 * Wraps the platform's default X509 trust manager and forwards every certificate check to it, so
 * the default trust decisions apply unchanged. The constructor picks the delegate once, and all
 * three interface methods then read it.
 */
package com.elrato.messenger.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The platform's default X509 trust manager (the system trust store, or the one named by
 * javax.net.ssl.trustStore), as TlsSocketFactory's default SSLContext uses it.
 */
public class TlsTrustManager implements X509TrustManager {
    /**
     * Public and mutable: a caller that reassigns it changes the checks of every later handshake
     * that uses this instance.
     */
    public X509TrustManager delegate;

    public TlsTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store selects the default trust store.
        factory.init((KeyStore) null);
        // The first X509TrustManager the factory returns wins, and any others are skipped.
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                this.delegate = (X509TrustManager) trustManager;
                return;
            }
        }
        // Reached only when the factory yields no X509TrustManager, so a constructor that returns
        // normally has always set the delegate.
        throw new KeyStoreException("No X509TrustManager in " + factory.getAlgorithm());
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
