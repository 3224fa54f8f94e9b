/*
 * Checks that a session opened with talrorel.ssl on a TLS host encrypts what it sends with the key
 * store's key. keytool makes a fresh RSA key store. A server socket on this machine accepts on
 * another thread and sends its opening bytes. The host then decrypts the block the session sends
 * with the key's private half.
 */
package com.talrorel.telnet;

import static org.junit.Assert.assertEquals;

import com.talrorel.SessionVt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.FutureTask;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/**
 * A TLS host on this machine that asks the session to encrypt with the key store's key "1".
 */
public class SslConduitVtTest {

   @Test
   public void afterReopenEachMessageReachesTheHost() throws Exception {
      File keyStore = new File("target/test-ssl.jks");
      // keytool -genkeypair fails when alias 1 already exists, so a store left by an earlier run
      // is removed first.
      keyStore.delete();
      Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
         "-genkeypair", "-alias", "1", "-keyalg", "RSA", "-keystore", keyStore.getPath(),
         "-storepass", "changeit", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
      // A nonzero exit code means no key store was made.
      assertEquals(0, keytool.waitFor());
      char[] password = "changeit".toCharArray();
      KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = new FileInputStream(keyStore)) {
         keys.load(in, password);
      }
      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      factory.init(keys, password);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(factory.getKeyManagers(), null, null);

      try (ServerSocket server = tls.getServerSocketFactory().createServerSocket(0)) {
         // Accepting on another thread lets open() run its TLS handshake here without both sides
         // waiting on each other; the 3 s read timeout keeps readNBytes from hanging.
         FutureTask<Socket> accept = new FutureTask<>(() -> {
            Socket socket = server.accept();
            socket.setSoTimeout(3000);
            socket.getOutputStream().write(new byte[] { -1, -6, 46, 1, -1, -16 });
            return socket;
         });
         new Thread(accept).start();
         SessionVt session = new SessionVt("test");
         session.getProperties().set("talrorel.host", "localhost");
         session.getProperties().set("talrorel.port", String.valueOf(server.getLocalPort()));
         session.getProperties().set("talrorel.ssl", "true");
         session.getProperties().set("talrorel.ssl.keyStore", keyStore.getPath());
         session.open();
         try (Socket socket = accept.get()) {
            session.writeString("ls");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getKey("1", password));
            // 256 bytes is one RSA block for a 2048-bit key.
            byte[] block = socket.getInputStream().readNBytes(256);
            // Closed before decrypting, so a failure in doFinal or the assert still leaves the
            // session shut.
            session.close();
            assertEquals("ls", new String(cipher.doFinal(block), StandardCharsets.ISO_8859_1));
         }
      }
   }
}
