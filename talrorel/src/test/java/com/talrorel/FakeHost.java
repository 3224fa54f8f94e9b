package com.talrorel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A host on this machine that a test drives by hand: it sends the bytes a test gives it and
 * reads what the session sent.
 */
public final class FakeHost implements Closeable {
   private final ServerSocket server = new ServerSocket(0);
   private Socket socket;

   public FakeHost() throws IOException {
   }

   // Opens a session named test on this host; settings are key, value pairs.
   public SessionVt open(String... settings) throws Exception {
      SessionVt session = new SessionVt("test");
      session.getProperties().set("talrorel.host", "localhost");
      session.getProperties().set("talrorel.port", String.valueOf(server.getLocalPort()));
      for (int i = 0; i < settings.length; i += 2) {
         session.getProperties().set(settings[i], settings[i + 1]);
      }
      session.open();
      socket = server.accept();
      socket.setSoTimeout(3000);
      return session;
   }

   public void send(String text) throws IOException {
      socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));
      socket.getOutputStream().flush();
   }

   // Reads the next count bytes the session sent, as ISO-8859-1 text.
   public String read(int count) throws IOException {
      InputStream in = socket.getInputStream();
      byte[] bytes = in.readNBytes(count);
      return new String(bytes, StandardCharsets.ISO_8859_1);
   }

   public void close() throws IOException {
      if (socket != null) {
         socket.close();
      }
      server.close();
   }
}
