/*
 * Telnet conduit variant that opens its socket through SslHelper and, once the server sends the
 * option-46 subnegotiation matched in ConduitVt.receive, switches reading and writing to
 * public-key ciphers. open runs one receive at once, so the server's opening negotiation is
 * answered before the caller reads. Until reopen succeeds, read and write pass straight through to
 * the plain streams. After it, every read goes through a CipherInputStream over the current input,
 * and every write is encrypted with doFinal.
 */
package com.talrorel.telnet;

import com.talrorel.ssl.SslHelper;
import com.talrorel.ui.AbstractSwing;
import com.talrorel.util.TalrorelException;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public final class SslConduitVt extends ConduitVt {
   private InputStream decryptStream = null;
   private Cipher encryptCipher = null;
   private SslHelper sslHelper;
    
   public SslConduitVt() throws TalrorelException {
   }
   
   public void open() throws TalrorelException {
      super.open();
      // Only the negotiation replies sent inside receive take effect here, since the returned data
      // is discarded; the timeout comes from talrorel.ssl.receiveTimeout, default 10000 ms.
      receive(myProperties.getCardinal("talrorel.ssl.receiveTimeout", 10000));
   }

   protected Socket getSocket(InetAddress host, int port) throws Exception {
      // Kept in a field because reopen needs it for the keys and the cipher transformation.
      sslHelper = new SslHelper(AbstractSwing.UI, myLogger, myProperties);
      sslHelper.setPassword("changeit");
      return sslHelper.createSocket(host, port);
   }

   protected void reopen() throws TalrorelException {
      try {
         // A keystore supplies the private key and certificate under alias 1; without one the
         // helper generates a key pair instead. Any failure is rethrown as error 1 with both
         // cipher fields left unchanged.
         KeyStore keystore = sslHelper.loadKeyStore(null);
         if (keystore != null) {
            Cipher decrypt = Cipher.getInstance(sslHelper.getTransformation());
            decrypt.init(Cipher.DECRYPT_MODE, keystore.getKey("1", sslHelper.getKeyPassword()));
            
            Cipher encrypt = Cipher.getInstance(sslHelper.getTransformation());
            encrypt.init(Cipher.ENCRYPT_MODE, keystore.getCertificate("1").getPublicKey());
            
            // Wraps myInput as it is now, so bytes it has already buffered are decrypted too.
            decryptStream = new CipherInputStream(myInput, decrypt);
            encryptCipher = encrypt;

         } else {
            sslHelper.initKeys();
            Cipher decrypt = Cipher.getInstance(sslHelper.getTransformation());
            decrypt.init(Cipher.DECRYPT_MODE, sslHelper.getPrivateKey());
            
            Cipher encrypt = Cipher.getInstance(sslHelper.getTransformation());
            encrypt.init(Cipher.ENCRYPT_MODE, sslHelper.getPublicKey());
            
            decryptStream = new CipherInputStream(myInput, decrypt);
            encryptCipher = encrypt;
         }
      } catch (Exception e) {
         throw new TalrorelException(1, 
            "Could not enable SSL key", e); 
      }
   }

   protected int read() throws Exception {
      return decryptStream != null ? decryptStream.read() : super.read();
   }
   
   protected void write(byte[] buffer) throws Exception {
      if (encryptCipher != null) {
         // Each message is encrypted whole, so that it reaches the peer when it is sent.
         super.write(encryptCipher.doFinal(buffer));
      } else {
         super.write(buffer);
      }
   }
}
