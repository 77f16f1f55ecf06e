/*
 * Opens a TLS 1.2 client socket with client authentication, checking the server's certificates
 * against two certificates stored in a bundled BKS keystore. getSocket loads the keystore from a
 * raw resource, which also sets _cert1 and _cert2. It then builds key managers from the keystore
 * and a context whose only trust manager is _trustManager. The socket is connected, limited to
 * TLSv1.2 (and on older Android versions to a fixed cipher list), and the handshake runs before it
 * is returned; on any failure it is closed and the exception rethrown. loadKeyStore must run
 * before the trust manager is used, since its checks read both certificate fields.
 */
package zallatia.replication;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SocketProvider {

    /**
     * Filled by loadKeyStore from aliases server_pub1 and server_pub2; null until then.
     */
    private X509Certificate _cert1;
    private X509Certificate _cert2;
    private final X509TrustManager _trustManager = new X509TrustManager() {
        @SuppressLint("TrustAllX509TrustManager")
        public void checkClientTrusted(java.security.cert.X509Certificate[] cert, String authType) throws java.security.cert.CertificateException {
        }

        // Rejects a null or empty chain. Otherwise each certificate must be within its validity
        // period and carry a signature that verifies with one of the two stored public keys. Any
        // verification failure is rethrown as CertificateException, which fails the handshake.
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain == null || chain.length <= 0)
                throw new CertificateException("Brak certyfikatu wymaganego do połączenia");

            for (X509Certificate certificate : chain) {
                certificate.checkValidity();
                try {
                    PublicKey key = getPublicKey(certificate);
                    certificate.verify(key);
                } catch (SignatureException ex) {
                    throwException(ex);
                } catch (NoSuchProviderException ex) {
                    throwException(ex);
                } catch (InvalidKeyException ex) {
                    throwException(ex);
                } catch (NoSuchAlgorithmException ex) {
                    throwException(ex);
                }
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[]{SocketProvider.this._cert1, SocketProvider.this._cert2};
        }

        // picks the pinned server key whose modulus length matches the certificate's
        private PublicKey getPublicKey(X509Certificate certificate) {
            // For example, with a 4096-bit key in _cert2, any certificate whose key is not 4096
            // bits is checked against _cert1's key, whatever its own length.
            RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
            PublicKey key;
            if (publicKey.getModulus().bitLength() == ((RSAPublicKey) SocketProvider.this._cert2.getPublicKey()).getModulus().bitLength())
                key = SocketProvider.this._cert2.getPublicKey();
            else key = SocketProvider.this._cert1.getPublicKey();
            return key;
        }

        // Falls back to the class name when the exception has no message, so the
        // CertificateException text is never just the prefix line.
        private void throwException(Exception ex) throws CertificateException {
            String message = ex.getLocalizedMessage();
            if (message == null) {
                message = ex.getClass().getName();
            }
            String errorMessage = "Błąd podczas weryfikacji certyfikatu dla połączenia\n" + message;
            throw new CertificateException(errorMessage);
        }
    };

    public Socket getSocket(String address, int port, Context context) throws Exception {
        KeyStore keyStore = this.loadKeyStore(context);
        KeyManager[] keyManagers = this.getKeyManagers(keyStore);
        TrustManager[] trustManagers = this.getTrustManagers();
        SSLSocketFactory socketFactory = this.getSocketFactory(keyManagers, trustManagers);
        SSLSocket result = (SSLSocket) socketFactory.createSocket(address, port);
        try {
        // Below API level LOLLIPOP_MR1, the enabled suites are narrowed to those listed below that
        // the socket supports, in the list's order.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<String> supportedCipherSuites = Arrays.asList(result.getSupportedCipherSuites());
            List<String> cipherSuites = Arrays.asList("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_EMPTY_RENEGOTIATION_INFO_SCSV", "TLS_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_RSA_WITH_AES_256_CBC_SHA");


            List<String> enabledCipherSuites = new ArrayList<>();
            for (String cipherSuite : cipherSuites) {
                if (supportedCipherSuites.contains(cipherSuite)) {
                    enabledCipherSuites.add(cipherSuite);
                }
            }

            String[] enabledCiphersSuitesArray = new String[enabledCipherSuites.size()];
            enabledCipherSuites.toArray(enabledCiphersSuitesArray);
            result.setEnabledCipherSuites(enabledCiphersSuitesArray);

        }
        // Whatever the platform default, only TLSv1.2 is enabled before the explicit handshake.
        result.setEnabledProtocols(new String[]{"TLSv1.2"});
        // Handshaking here raises certificate and protocol errors inside this try, so the socket
        // is closed when they occur.
        result.startHandshake();
        } catch (Exception e) {
            try {
                result.close();
            } catch (Exception ignored) {
            }
            throw e;
        }
        return result;
    }

    /**
     * The key-entry password comes from NativeReplication.getAliasKey, separate from the store
     * password used in loadKeyStore.
     */
    private KeyManager[] getKeyManagers(KeyStore keyStore) throws Exception {
        char[] keyPass = NativeReplication.getAliasKey();
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance("X509");
        keyFactory.init(keyStore, keyPass);
        KeyManager[] result = keyFactory.getKeyManagers();
        return result;
    }

    /**
     * A null SecureRandom makes SSLContext use its default source of randomness.
     */
    private SSLSocketFactory getSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(keyManagers, trustManagers, null);
        SSLSocketFactory serverFactory = sslContext.getSocketFactory();
        return serverFactory;
    }

    private TrustManager[] getTrustManagers()
    {
        TrustManager[] result = {this._trustManager};
        return result;
    }

    /**
     * Loads the bundled client keystore with the password from NativeReplication.getStoreKey. As a
     * side effect it caches both server certificates, which the trust manager depends on.
     */
    private KeyStore loadKeyStore(Context context) throws Exception {
        char[] storeKey = NativeReplication.getStoreKey();
        java.io.InputStream keyStream = context.getResources().openRawResource(R.raw.client);
        KeyStore keyStore = KeyStore.getInstance("BKS");
        keyStore.load(keyStream, storeKey);
        keyStream.close();
        this._cert1 = (X509Certificate) keyStore.getCertificate("server_pub1");
        this._cert2 = (X509Certificate) keyStore.getCertificate("server_pub2");
        return keyStore;
    }
}
