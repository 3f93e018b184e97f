package com.lanvino.common.util.https;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The app's certificate-validation choices (from the provisioning settings). A connection that asks for the
 * app's own validation ({@link #apply}) skips the certificate check only while one of the "ignore" choices is set.
 */
public final class BriaSslCertValidationManager {
    private static volatile boolean sIgnoreTlsCertVerify;
    private static volatile boolean sIgnoreHttpsCert;
    private static volatile boolean sIgnoreSopiCertVerify;
    private static volatile boolean sIgnoreWamCertVerify;

    private BriaSslCertValidationManager() {
    }

    public static void setIgnoreTlsCertVerify(boolean ignore) {
        sIgnoreTlsCertVerify = ignore;
    }

    public static void setIgnoreHttpsCert(boolean ignore) {
        sIgnoreHttpsCert = ignore;
    }

    public static void setIgnoreSopiCertVerify(boolean ignore) {
        sIgnoreSopiCertVerify = ignore;
    }

    public static void setIgnoreWamCertVerify(boolean ignore) {
        sIgnoreWamCertVerify = ignore;
    }

    public static boolean isCertCheckIgnored() {
        return sIgnoreTlsCertVerify || sIgnoreHttpsCert;
    }

    /** Applies the app's validation to an HTTPS connection: the system check unless it is to be ignored. */
    public static void apply(HttpsURLConnection connection) throws GeneralSecurityException {
        if (!isCertCheckIgnored()) {
            return;
        }
        X509TrustManager acceptAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{acceptAll}, new SecureRandom());
        SSLSocketFactory factory = context.getSocketFactory();
        HostnameVerifier anyHost = (host, session) -> true;
        connection.setSSLSocketFactory(factory);
        connection.setHostnameVerifier(anyHost);
    }
}
