/*
 * The server's TLS context, from a PKCS12 key store in the data folder. On a fresh start the
 * key store is made with a self-signed certificate by the JDK's keytool.
 */
package org.renrovo.core.server.tls;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;

public class TlsSupport {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(TlsSupport.class.getName());

    private static SSLContext serverContext;

    /**
     * @return the server's TLS context, or null when there is none (TLS is then not offered)
     */
    public static synchronized SSLContext getServerContext() {
        return serverContext;
    }

    /**
     * Reads the key store, and makes it first when it does not exist.
     */
    public static synchronized void initialize(File keyStore, String password) {
        try {
            if (!keyStore.exists()) {
                String keytool = new File(System.getProperty("java.home"), "bin/keytool").toString();
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                        "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                        "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", password)
                        .redirectErrorStream(true).start();
                p.getInputStream().readAllBytes();
                if (p.waitFor() != 0)
                    throw new IllegalStateException("keytool could not make the key store " + keyStore);
                logger.info("A key store with a self-signed certificate has been made: " + keyStore);
            }

            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream is = new FileInputStream(keyStore)) {
                ks.load(is, password.toCharArray());
            }

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            serverContext = context;
        } catch (Exception e) {
            logger.error("TLS is not available: the key store " + keyStore + " could not be used", e);
            serverContext = null;
        }
    }
}
