/*
 * Opens TLS client sockets that trust the certificates in a configured key store, or the JVM's
 * default trust store when none is set. It reports connection failures to the user interface, when
 * there is one, and to the log. It also holds the password used to open that store and an RSA key
 * pair created on demand. setPassword must come before loadKeyStore for a protected store, and
 * initKeys before either key getter.
 */
package com.talrorel.ssl;

import com.talrorel.ui.UserInterface;
import com.talrorel.util.Loggable;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

// Opens TLS sockets for SslConduitVt and holds the keys it encrypts with.
public final class SslHelper {
   private final UserInterface ui;
   private final Loggable logger;
   private final TalrorelProperties properties;
   private char[] password;
   private KeyPair keyPair;

   public SslHelper(UserInterface ui, Loggable logger, TalrorelProperties properties) {
      this.ui = ui;
      this.logger = logger;
      this.properties = properties;
   }

   public void setPassword(String password) {
      // A null password clears it; loadKeyStore and getKeyPassword both read this field.
      this.password = password == null ? null : password.toCharArray();
   }

   // The key store at file, or at property talrorel.ssl.keyStore when file is null; null if none.
   public KeyStore loadKeyStore(String file) throws TalrorelException {
      if (file == null) {
         file = properties.get("talrorel.ssl.keyStore", null);
         // A missing or blank property means no key store, not an error. Only the property value
         // is trimmed, not a file passed in.
         if (file == null || file.trim().length() == 0) {
            return null;
         }
         file = file.trim();
      }
      try (InputStream input = new FileInputStream(file)) {
         KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
         keyStore.load(input, password);
         return keyStore;
      } catch (Exception e) {
         // Any failure, such as a missing file, a wrong password or a bad format, becomes
         // TalrorelException code 1.
         throw new TalrorelException(1, "Could not load key store " + file, e);
      }
   }

   // A TLS socket trusting the key store's certificates (else the JVM's), handshake done.
   public Socket createSocket(InetAddress host, int port) throws Exception {
      try {
         KeyStore keyStore = loadKeyStore(null);
         TrustManagerFactory factory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         // A null keyStore makes the factory fall back to the JVM's default trust material.
         factory.init(keyStore);
         SSLContext context = SSLContext.getInstance("TLS");
         // No key managers are given, so the socket offers no client certificate.
         context.init(null, factory.getTrustManagers(), null);
         SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket(host, port);
         try {
            // The handshake runs now so certificate and protocol errors surface here. The socket
            // is closed before rethrowing so it is not left open.
            socket.startHandshake();
         } catch (Exception e) {
            socket.close();
            throw e;
         }
         return socket;
      } catch (Exception e) {
         String message = "Could not open SSL connection to " + host.getHostName() + ':' + port
            + ": " + e.getMessage();
         if (ui != null) {
            ui.notify(0, "SSL Error", message);
         }
         logger.fatal(message);
         throw e;
      }
   }

   public String getTransformation() {
      return "RSA/ECB/PKCS1Padding";
   }

   public char[] getKeyPassword() {
      return password;
   }

   /**
    * Each call replaces the pair with a new 2048-bit RSA pair. Until the first call, getPrivateKey
    * and getPublicKey throw NullPointerException.
    */
   public void initKeys() throws Exception {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      keyPair = generator.generateKeyPair();
   }

   public PrivateKey getPrivateKey() {
      return keyPair.getPrivate();
   }

   public PublicKey getPublicKey() {
      return keyPair.getPublic();
   }
}
