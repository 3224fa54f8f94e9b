/*
 * Tests each example's main end to end against a LibraryHost started on a free port, with system
 * properties pointing the client at it. Each test captures what main prints, then checks the
 * printed lines and the host's event log. After every test the host is closed and each property a
 * test may set is cleared. The TLS test swaps in a host using a freshly generated key store,
 * expects a run that does not trust it to fail, then a run that does to succeed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each start, pointed at the stand-in library host on this machine as the README points it.
 */
public class ExamplesTest {
  /**
   * Every system property a test may set; stop clears each one so a value from one test cannot
   * reach the next.
   */
  private static final String[] SETTINGS = { "talrorel.host", "talrorel.port", "talrorel.ssl",
      "talrorel.ssl.keyStore", "logon.id" };
  private LibraryHost host;
  private String out, err;

  private void startHost(javax.net.ssl.SSLContext tls) {
    // Port 0 lets the host bind any free port, so the real port is read only after start.
    host = new LibraryHost(0, tls);
    host.start();
    System.setProperty("talrorel.host", "localhost");
    System.setProperty("talrorel.port", String.valueOf(host.getPort()));
  }

  @Before
  public void start() {
    startHost(null);
  }

  @After
  public void stop() {
    host.close();
    for (String key : SETTINGS) {
      System.clearProperty(key);
    }
  }

  // Runs a main, keeping what it printed.
  private void run(Runnable main) {
    // System.out and System.err are restored in finally, so a main that throws does not leave
    // capture in place for later tests.
    PrintStream oldOut = System.out, oldErr = System.err;
    ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(outBytes, true));
    System.setErr(new PrintStream(errBytes, true));
    try {
      main.run();
    } finally {
      System.setOut(oldOut);
      System.setErr(oldErr);
    }
    // The bytes are read only after the streams are restored; the auto-flushing streams leave
    // nothing buffered.
    out = outBytes.toString();
    err = errBytes.toString();
  }

  // The host's log once it has seen the last connection close.
  private List<String> hostLog() throws InterruptedException {
    List<String> log = host.getLog();
    // The host logs on its own connection thread, so the log can lag behind main's return; this
    // polls up to 50 times, 100 ms apart (about 5 seconds), and returns the log as it stands if
    // "closed" never comes last.
    for (int i = 0; i < 50 && (log.isEmpty() || !log.get(log.size() - 1).equals("closed")); i++) {
      Thread.sleep(100);
      log = host.getLog();
    }
    return log;
  }

  private void assertJavaTitlesAndLogoff() throws InterruptedException {
    String[] lines = out.trim().split("\\R");
    // Prefixing the message with err and out shows what was printed when the count of five lines
    // is wrong.
    assertEquals(err + out, 5, lines.length);
    for (String line : lines) {
      assertTrue(line, line.contains("Java"));
    }
    List<String> log = hostLog();
    // The D typed to log off has no RETURN after it when the connection closes, so the host logs
    // it with the "(no RETURN)" marker.
    assertTrue(log.toString(), log.containsAll(Arrays.asList("keyword: java", "another search: N",
        "menu (no RETURN): D", "closed")));
  }

  @Test
  public void example1() throws Exception {
    run(() -> Example1.main(new String[0]));
    assertJavaTitlesAndLogoff();
  }

  @Test
  public void example2() throws Exception {
    run(() -> Example2.main(new String[0]));
    assertJavaTitlesAndLogoff();
  }

  @Test
  public void example3() throws Exception {
    run(() -> Example3.main(new String[0]));
    assertJavaTitlesAndLogoff();
  }

  @Test
  public void screenThatDoesNotMatchAborts() throws Exception {
    // A logon.id of XYZ must stop Example1 before it logs on: an error on stderr, nothing on
    // stdout and no login line at the host.
    System.setProperty("logon.id", "XYZ");
    run(() -> Example1.main(new String[0]));
    assertTrue(err, err.contains("Not main screen"));
    assertEquals("", out);
    assertFalse(hostLog().contains("login: library"));
  }

  @Test
  public void librarySessionLogsOnAndOffInItsWindow() throws Exception {
    run(() -> LibrarySwingVt.main(new String[0]));
    // Disposing every frame keeps the window opened by the session from outliving this test.
    for (Frame frame : Frame.getFrames()) {
      frame.dispose();
    }
    assertTrue(hostLog().containsAll(Arrays.asList("login: library", "menu: N",
        "menu (no RETURN): D", "closed")));
  }

  @Test
  public void sslRunAndUntrustedHost() throws Exception {
    File keyStore = new File("target/test-host.jks");
    // keytool refuses to add an alias that already exists, so any store left by an earlier run is
    // removed first.
    keyStore.delete();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
        "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keystore", keyStore.getPath(),
        "-storepass", "changeit", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    host.close();
    // startHost also resets talrorel.port to the new host's port.
    startHost(LibraryHost.tlsContext(keyStore.getPath(), "changeit".toCharArray()));
    System.setProperty("talrorel.ssl", "true");

    run(() -> Example2.main(new String[0]));
    // With no key store configured, the client does not trust the host's self-signed certificate,
    // so the handshake fails certificate path validation.
    assertTrue(err, err.contains("Could not open socket") && err.contains("PKIX"));

    System.setProperty("talrorel.ssl.keyStore", keyStore.getPath());
    run(() -> Example2.main(new String[0]));
    assertJavaTitlesAndLogoff();
  }
}
