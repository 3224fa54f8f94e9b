// Stand-in for the library catalogue telnet host used by the examples: not part of the product.
// It does the catalogue's work on this machine: negotiates terminal type, window size, echo and
// go-ahead, echoes what is typed, draws 80x24 VT100 screens with escape sequences and searches
// catalogue.txt (on the class path) for the keyword typed. Optionally it speaks TLS.
//
// Usage: java LibraryHost <port> [<tlsPort> <keyStoreFile>]   (key store password "changeit")

import java.io.*;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LibraryHost {

  // telnet commands and options
  private static final int SE = 240, SB = 250, WILL = 251, DO = 253, DONT = 254, IAC = 255;
  private static final int ECHO = 1, SGA = 3, TTYPE = 24, NAWS = 31, IS = 0, SEND = 1;

  // states of the telnet parser
  private static final int DATA = 0, COMMAND = 1, OPTION = 2, SUB = 3, SUB_IAC = 4;

  // screen pieces
  private static final String CLEAR = "\033[2J", ERASE_LINE = "\033[2K", ERASE_END = "\033[K";
  private static final String REVERSE = "\033[7m", BOLD = "\033[1m", RESET = "\033[0m";
  private static final String GREEN = "\033[32m", YELLOW = "\033[33m", CYAN = "\033[36m";
  private static final String TITLE = "TALROREL PUBLIC LIBRARY - ONLINE CATALOGUE";
  private static final String MENU_PROMPT = "Type a letter and press RETURN: ";
  private static final String AGAIN_PROMPT = "Do you want another search? (Y/N): ";
  private static final String END_MARKER = "*** END OF LIST ***";
  private static final int FIELD_COLUMN = 35, MAX_TITLES = 19;

  private final int myPort;
  private final SSLContext myTls;
  private final List<String> myCatalogue = new ArrayList<>();
  private final List<String> myLog = Collections.synchronizedList(new ArrayList<>());
  private final Set<Socket> mySockets = ConcurrentHashMap.newKeySet();
  private ServerSocket myServer;
  private boolean myPrint;

  // A host on port (0: any free port), plain telnet when tls is null, else TLS from that context.
  public LibraryHost(int port, SSLContext tls) {
    myPort = port;
    myTls = tls;
    try (InputStream in = LibraryHost.class.getResourceAsStream("/catalogue.txt")) {
      new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().filter(line -> !line.isBlank())
          .map(String::trim).forEach(myCatalogue::add);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  // Listens and accepts connections in a daemon thread, one daemon thread per connection.
  public void start() {
    try {
      myServer = myTls == null ? new ServerSocket(myPort)
          : myTls.getServerSocketFactory().createServerSocket(myPort);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    daemon(() -> {
      try {
        while (true) {
          Socket socket = myServer.accept();
          mySockets.add(socket);
          daemon(() -> new Connection(socket).run());
        }
      } catch (IOException e) {
        // the server socket was closed
      }
    });
  }

  public int getPort() {
    return myServer == null ? myPort : myServer.getLocalPort();
  }

  // A copy of the event lines logged so far.
  public List<String> getLog() {
    synchronized (myLog) {
      return new ArrayList<>(myLog);
    }
  }

  // Stops listening and closes the open connections.
  public void close() {
    if (myServer != null) {
      closeQuietly(myServer);
    }
    mySockets.forEach(LibraryHost::closeQuietly);
  }

  // A TLS context whose key manager holds the keys of the key store (default type) at keyStoreFile.
  public static SSLContext tlsContext(String keyStoreFile, char[] password) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(keyStoreFile)) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keys.getKeyManagers(), null, null);
    return context;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1 && args.length != 3) {
      System.err.println("usage: java LibraryHost <port> [<tlsPort> <keyStoreFile>]");
      System.exit(2);
    }
    listen(Integer.parseInt(args[0]), null);
    if (args.length == 3) {
      listen(Integer.parseInt(args[1]), tlsContext(args[2], "changeit".toCharArray()));
    }
    // runs until killed: the listeners are daemon threads
    Thread.currentThread().join();
  }

  private static void listen(int port, SSLContext tls) {
    LibraryHost host = new LibraryHost(port, tls);
    host.myPrint = true;
    host.start();
    System.out.println("listening on port " + host.getPort() + (tls == null ? " (telnet)" : " (TLS)"));
    System.out.flush();
  }

  private void log(String line) {
    myLog.add(line);
    if (myPrint) {
      System.out.println(line);
      System.out.flush();
    }
  }

  private static void daemon(Runnable body) {
    Thread thread = new Thread(body, "LibraryHost");
    thread.setDaemon(true);
    thread.start();
  }

  private static void closeQuietly(Closeable closeable) {
    try {
      closeable.close();
    } catch (IOException e) {
      // already gone
    }
  }

  // 0-based row and column, 1-based on the wire
  private static String at(int row, int col) {
    return "\033[" + (row + 1) + ";" + (col + 1) + "H";
  }

  // One client: the telnet parser, the typed field and the screen it is on.
  private class Connection {

    private final Socket mySocket;
    private OutputStream myOutput;
    private final ByteArrayOutputStream mySub = new ByteArrayOutputStream();
    private final StringBuilder myField = new StringBuilder();
    private int myState = DATA;
    private int myCommand;
    private int myEscape;        // 0 none, 1 after ESC, 2 in ESC [, 3 after ESC O
    private boolean myCr;        // the last data byte was CR: a following LF or NUL belongs to it
    private boolean myAsked;     // terminal type requested
    private boolean myDrawn;     // login screen drawn
    private String myScreen = "login";
    private List<String> myTitles = List.of();

    Connection(Socket socket) {
      mySocket = socket;
    }

    void run() {
      log("connected");
      try {
        InputStream in = mySocket.getInputStream();
        myOutput = mySocket.getOutputStream();
        send(IAC, DO, TTYPE, IAC, DO, NAWS, IAC, WILL, ECHO, IAC, WILL, SGA);
        long deadline = System.currentTimeMillis() + 2000;
        byte[] buffer = new byte[1024];
        while (!mySocket.isClosed()) {
          mySocket.setSoTimeout(myDrawn ? 0 : (int) Math.max(1, deadline - System.currentTimeMillis()));
          int count;
          try {
            count = in.read(buffer);
          } catch (SocketTimeoutException e) {
            // no terminal type within 2 seconds
            drawLogin(null);
            continue;
          }
          if (count < 0) {
            break;
          }
          for (int i = 0; i < count && !mySocket.isClosed(); i++) {
            receive(buffer[i] & 0xff);
          }
        }
      } catch (IOException | InterruptedException e) {
        // the client went away
      } finally {
        if (myField.length() > 0) {
          log(myScreen + " (no RETURN): " + myField);
        }
        log("closed");
        closeQuietly(mySocket);
        mySockets.remove(mySocket);
      }
    }

    private void receive(int b) throws IOException, InterruptedException {
      switch (myState) {
        case DATA -> {
          if (b == IAC) {
            myState = COMMAND;
          } else {
            data(b);
          }
        }
        case COMMAND -> {
          myState = b == SB ? SUB : b >= WILL && b <= DONT ? OPTION : DATA;
          myCommand = b;
          mySub.reset();
          if (b == IAC) {
            data(b);
          }
        }
        case OPTION -> {
          // only the client's WILL TTYPE is answered; other replies are taken as they come
          myState = DATA;
          if (myCommand == WILL && b == TTYPE && !myAsked) {
            myAsked = true;
            send(IAC, SB, TTYPE, SEND, IAC, SE);
          }
        }
        case SUB -> {
          if (b == IAC) {
            myState = SUB_IAC;
          } else {
            mySub.write(b);
          }
        }
        default -> { // SUB_IAC: SE ends the subnegotiation, IAC IAC is a data 255 in it
          myState = b == SE ? DATA : SUB;
          if (b == SE) {
            subnegotiation(mySub.toByteArray());
          } else {
            mySub.write(b);
          }
        }
      }
    }

    private void subnegotiation(byte[] sub) throws IOException {
      if (sub.length >= 2 && sub[0] == TTYPE && sub[1] == IS) {
        log("terminal " + new String(sub, 2, sub.length - 2, StandardCharsets.ISO_8859_1));
        if (!myDrawn) {
          drawLogin(null);
        }
      } else if (sub.length >= 5 && sub[0] == NAWS) {
        int width = (sub[1] & 0xff) << 8 | sub[2] & 0xff;
        int height = (sub[3] & 0xff) << 8 | sub[4] & 0xff;
        log("window " + width + "x" + height);
      }
    }

    // one byte of the client's data: typed characters, Enter, erase, escape sequences (swallowed)
    private void data(int b) throws IOException, InterruptedException {
      if (myEscape != 0) {
        if (myEscape == 1) {
          myEscape = b == '[' ? 2 : b == 'O' ? 3 : 0;
        } else if (myEscape == 3 || b >= 0x40 && b <= 0x7e) {
          myEscape = 0;
        }
        return;
      }
      boolean afterCr = myCr;
      myCr = b == '\r';
      if (afterCr && (b == '\n' || b == 0)) {
        return;
      }
      if (b == '\r' || b == '\n') {
        String line = myField.toString();
        myField.setLength(0);
        enter(line);
      } else if (b == 27) {
        myEscape = 1;
      } else if (b == 8 || b == 127) {
        if (myField.length() > 0) {
          myField.setLength(myField.length() - 1);
          send("\b \b");
        }
      } else if (b >= 32 && b < 127) {
        myField.append((char) b);
        send(String.valueOf((char) b));
      }
    }

    // a line ended with RETURN on the current screen
    private void enter(String line) throws IOException, InterruptedException {
      String choice = line.trim();
      switch (myScreen) {
        case "login" -> {
          log("login: " + line);
          if (choice.equals("library")) {
            drawMenu();
          } else {
            drawLogin("Login incorrect");
          }
        }
        case "menu" -> {
          log("menu: " + line);
          if (choice.equalsIgnoreCase("K")) {
            drawKeyword();
          } else if (choice.equalsIgnoreCase("D")) {
            send(at(23, 0) + ERASE_END + "Goodbye");
            mySocket.close();
          } else {
            drawMenu();
          }
        }
        case "keyword" -> {
          log("keyword: " + line);
          if (choice.isEmpty()) {
            drawKeyword();
          } else {
            search(choice);
          }
        }
        case "summary" -> drawTitles("data", "TITLE LIST", "End of titles. Press RETURN.");
        case "data" -> drawAgain();
        default -> { // another search
          log("another search: " + line);
          if (choice.equalsIgnoreCase("N")) {
            drawMenu();
          } else if (choice.equalsIgnoreCase("Y")) {
            drawKeyword();
          } else {
            drawAgain();
          }
        }
      }
    }

    private void search(String keyword) throws IOException, InterruptedException {
      send(at(0, 0) + ERASE_LINE + REVERSE + "SEARCHING ..." + RESET);
      Thread.sleep(300);
      String key = keyword.toLowerCase(Locale.ROOT);
      myTitles = myCatalogue.stream().filter(t -> t.toLowerCase(Locale.ROOT).contains(key)).toList();
      drawTitles("summary", "SEARCH RESULTS",
          "Titles found: " + myTitles.size() + ". Press RETURN to see the title list.");
    }

    private void drawLogin(String message) throws IOException {
      myDrawn = true;
      show("login", top(TITLE) + (message == null ? "" : at(4, 0) + message) + at(2, 0) + "login: ");
    }

    private void drawMenu() throws IOException {
      show("menu", top("MAIN MENU") + choice(18, "K", "Keyword search") + choice(20, "D", "Disconnect")
          + at(23, FIELD_COLUMN - MENU_PROMPT.length()) + GREEN + MENU_PROMPT + RESET);
    }

    private String choice(int row, String letter, String text) {
      return at(row, 53) + BOLD + YELLOW + letter + ")" + RESET + CYAN + " " + text + RESET;
    }

    private void drawKeyword() throws IOException {
      show("keyword", top("KEYWORD SEARCH") + at(21, 0) + "Type one keyword, then press RETURN"
          + at(22, 0) + "Keyword: ");
    }

    // the found titles from row 2, the end marker right after them and a status line on row 23
    private void drawTitles(String screen, String id, String status) throws IOException {
      StringBuilder text = new StringBuilder(top(id));
      int rows = Math.min(myTitles.size(), MAX_TITLES);
      for (int i = 0; i < rows; i++) {
        text.append(at(2 + i, 0)).append(String.format("%3d. %s", i + 1, myTitles.get(i)));
      }
      text.append(at(2 + rows, 0)).append(END_MARKER).append(at(23, 0)).append(status);
      show(screen, text.toString());
    }

    // on the data screen: the titles stay, row 23 asks for another search
    private void drawAgain() throws IOException {
      show("another search", at(23, 0) + ERASE_END + at(23, FIELD_COLUMN - AGAIN_PROMPT.length())
          + AGAIN_PROMPT);
    }

    private String top(String id) {
      return CLEAR + at(0, 0) + REVERSE + id + RESET;
    }

    private void show(String screen, String text) throws IOException {
      myScreen = screen;
      send(text);
    }

    private void send(String text) throws IOException {
      myOutput.write(text.getBytes(StandardCharsets.ISO_8859_1));
      myOutput.flush();
    }

    private void send(int... bytes) throws IOException {
      byte[] data = new byte[bytes.length];
      for (int i = 0; i < bytes.length; i++) {
        data[i] = (byte) bytes[i];
      }
      myOutput.write(data);
      myOutput.flush();
    }
  }
}
