/*
 * Builds and drives the main window for one session. A constructor gets the session from the
 * subclass, and init reads the session's properties, builds the menu bar, tool bar, status bar and
 * the subclass's panel, and shows the frame centred on the screen. Menu items and buttons all
 * report to actionPerformed. It first offers each event to the subclass through processAction,
 * then dispatches on the action command. Opening a session and exiting both hold openExitLock, so
 * those two steps never run at once. The status labels mirror the connected, locked, insert,
 * secure, pause, time and cursor state, and update refreshes the panel and the lock and insert
 * indicators.
 */
package com.talrorel.ui;

import com.talrorel.AbstractSession;
import com.talrorel.Symbols;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;
import java.util.LinkedHashMap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.JobAttributes;
import java.awt.PageAttributes;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

/**
 * Subclasses supply the session, the panel, the connect step, extra action handling and the hooks
 * that add menus, menu items, buttons and status components; everything else is built here.
 */
public abstract class AbstractSwing extends JFrame implements Symbols, ActionListener, ClipboardOwner, UserInterface {

  private static final Font MENU_FONT = new Font("Dialog", Font.PLAIN, 14);
  protected static final Font CONTROL_FONT = new Font("Dialog", Font.BOLD, 12);
  protected static final Font TEXT_FONT = new Font("Dialog", Font.PLAIN, 12);

  /**
   * These values are assigned to speed by the Slow, Medium and Fast action commands; initSession
   * starts at FAST_SPEED, while the session constructor leaves speed at 0.
   */
  protected static final int SLOW_SPEED = 2000;
  protected static final int MEDIUM_SPEED = 1000;
  protected static final int FAST_SPEED = 100;

  protected static final String DEFAULT_PORT = "23";
  protected static final String DEFAULT_SSL_PORT = "992";

  /**
   * Serializes actionPerformed so that two action events are never processed at the same time.
   */
  private final Object actionLock = new Object();
  /**
   * Package-visible so other classes in this package can also hold it around open and exit.
   */
  final Object openExitLock = new Object();

  private JLabel connectionLabel, lockedLabel, insertLabel, pauseLabel, timeLabel, cursorLabel,
      sslLabel;

  String myProductName;
  private String productVersion;

  private boolean locked, interactive, paused, connected;
  private ImageIcon icon, image;
  private int speed;

  private AbstractPanel panel;
  private AbstractSession session;
  private boolean development;

  private JobAttributes jobAttributes = new JobAttributes();
  private PageAttributes pageAttributes = new PageAttributes();
  private long startTime;

  /**
   * Set to this frame only by the Object constructor, because interactive is still false when it
   * reaches initSession; the String constructor sets it to null, and the session constructor
   * leaves it unchanged.
   */
  public static UserInterface UI;

  public static void printExceptions(final TalrorelException e) {
    e.printStackTrace();
    if (e.hasException()) {
      e.getException().printStackTrace();
    }
  }

  /**
   * Appends a period unless the message already ends with "." or a newline; for example, "Host
   * down" becomes "Host down.". It beeps once before showing the dialog.
   */
  public static void notify(final AbstractSwing owner, final int type, final String title,
      final String message) {

    final String text;
    if (message.endsWith(".") || message.endsWith("\n")) {
      text = message;
    } else {
      text = message.concat(".");
    }

    owner.beep(1);

    switch (type) {
    // Type 0 shows the modal dialog on the calling thread and blocks it; any other type shows the
    // dialog from a new thread so the caller continues at once.
    case 0:
      JOptionPane.showMessageDialog(owner, text, title, JOptionPane.ERROR_MESSAGE);
      break;
    default:
      Runnable task = new Runnable() {
        public void run() {
          JOptionPane.showMessageDialog(owner, text, title, JOptionPane.ERROR_MESSAGE);
        }
      };
      new Thread(task).start();
    }
  }

  protected abstract AbstractSession createSession(String name) throws TalrorelException;

  protected abstract AbstractPanel createPanel() throws TalrorelException;

  protected AbstractSwing() {}

  /**
   * Sets interactive before initSession, so UI becomes null and the menus, buttons and close
   * handling are enabled.
   */
  protected AbstractSwing(final String name) throws TalrorelException {
    interactive = true;
    initSession(name);
  }

  /**
   * Skips createSession and initSession, so interactive stays false. Menus and buttons are created
   * disabled, the frame is not resizable, no close listener is added, and speed stays 0. The frame
   * is marked connected right after init.
   */
  protected AbstractSwing(final AbstractSession session) throws TalrorelException {
    this.session = session;
    development = true;
    init();
    setConnected(true);
  }

  protected AbstractSwing(final Object object) throws TalrorelException {
    String name = getClass().toString();
    // Matches only when object's toString equals this class's "class <qualified name>" string. The
    // simple name then has its first letter lowered and, when the name ends in "Vt", its last
    // letter raised; for example, SampleVt becomes sampleVT.
    if (name.equals(object.toString())) {

      // Running development version of Swing

      char[] array = name.substring(name.lastIndexOf(".") + 1).toCharArray();
      array[0] = Character.toLowerCase(array[0]);
      if (name.endsWith("Vt")) {
        array[array.length - 1] = Character.toUpperCase(array[array.length - 1]);
      }
      name = new String(array);
      development = true;
    } else {
      // Any other object's string is lowercased whole and used as the session name.
      name = object.toString().toLowerCase();
      development = false;
    }
    initSession(name);
  }

  /**
   * UI is decided from interactive before it is forced to true, so both constructors that reach
   * here end up interactive but only the Object one publishes itself in UI.
   */
  private void initSession(final String name) throws TalrorelException {
    session = createSession(name);
    UI = interactive ? null : this;
    interactive = true;
    speed = FAST_SPEED;
    init();
  }

  /**
   * Resets every status indicator to the disconnected state. Updates stop before the session is
   * aborted, and the timer restarts so a later endTime measures from the disconnect.
   */
  protected void disconnect() {
    setConnected(false);
    setPaused(false);
    checkLocked();
    sslLabel.setText("");
    panel.stopUpdates();
    session.abort();
    checkInsert();
    resetTime();
    beginTime();

    cursorLabel.setText("");
    panel.disconnect();
  }

  protected int getSpeed() {
    return speed;
  }

  protected ImageIcon getIcon() {
    return icon;
  }

  protected ImageIcon getImage() {
    return image;
  }

  protected AbstractSession getSession() {
    return session;
  }

  protected AbstractPanel getPanel() {
    return panel;
  }

  protected String getProductName() {
    return myProductName;
  }

  protected JComponent getPauseComponent() {
    return pauseLabel;
  }

  protected JComponent getTimeComponent() {
    return timeLabel;
  }

  protected JComponent getCursorComponent() {
    return cursorLabel;
  }

  protected JComponent getSslComponent() {
    return sslLabel;
  }

  boolean isInteractive() {
    return interactive;
  }

  boolean isConnected() {
    return connected;
  }

  boolean isLocked() {
    return locked;
  }

  boolean isPaused() {
    return paused;
  }

  boolean isDevelopment() {
    return development;
  }

  /**
   * Beeps on a separate thread so the caller never waits for the sounds; a count of zero or less
   * does nothing.
   */
  void beep(final int count) {
    if (count > 0) {
      Runnable task = new Runnable() {
        public void run() {
          for (int i = 0; i < count; ++i) {
            getToolkit().beep();
          }
        }
      };
      new Thread(task).start();
    }
  }

  /**
   * Sets the lock indicator.
   *
   * @param b a flag indicating if the status indicator is locked
   */

  public final void setLocked(final boolean b) {
    locked = b;
    lockedLabel.setText(locked ? " Locked" : "");
    lockedLabel.repaint();
  }

  public void notify(final int type, final String title, final String message) {
    notify(this, type, title, message);
  }

  /**
   * The lock indicator shows the negation of waitForUnlock(0); if that call throws, the indicator
   * is cleared instead of left stale.
   */
  void checkLocked() {
    try {
      setLocked(!session.waitForUnlock(0));
    } catch (TalrorelException ex) {
      setLocked(false);
    }
  }

  void checkInsert() {
    insertLabel.setText(session.isInsertOn() ? " Insert" : "");
    insertLabel.repaint();
  }

  void setConnected(final boolean b) {
    connectionLabel.setText(b ? " Connected" : " Disconnected");
    connectionLabel.repaint();
    connected = b;
  }

  /**
   * Has no effect while the pause label is disabled. init disables it, and it is re-enabled only
   * if a subclass returns it from addUserComponent.
   */
  private final void setPaused(final boolean b) {
    if (pauseLabel.isEnabled()) {
      paused = b;
      pauseLabel.setText(paused ? " Paused" : "");
      pauseLabel.repaint();
    }
  }

  /**
   * Shows the milliseconds since the last beginTime; a start of 1000 and a current time of 1250
   * display " 250 ms". The label must be enabled, like the other optional status labels.
   */
  public void endTime() {
    if (timeLabel.isEnabled()) {
      StringBuffer buffer = new StringBuffer(16);
      buffer.append(" ").append(new Date().getTime() - startTime).append(" ms");
      timeLabel.setText(buffer.toString());
      timeLabel.repaint();
    }
  }

  /**
   * Records the start only while the time label is enabled, so endTime on a disabled label never
   * reads a stale start.
   */
  public void beginTime() {
    if (timeLabel.isEnabled()) {
      startTime = new Date().getTime();
    }
  }

  public void resetTime() {
    if (timeLabel.isEnabled()) {
      timeLabel.setText("");
      timeLabel.repaint();
    }
  }

  /**
   * Formats the position as a leading space, then row, comma and column; row 3, column 12 shows "
   * 3,12".
   */
  public void setCursor(final int row, final int col) {
    if (cursorLabel.isEnabled()) {
      StringBuffer buffer = new StringBuffer(16);
      buffer.append(" ").append(row).append(",").append(col);
      cursorLabel.setText(buffer.toString());
      cursorLabel.repaint();
    }
  }

  protected abstract boolean connect();

  protected JMenu createMenu(final String name, final int mnemonic) {
    JMenu menu = new JMenu(name);
    menu.setMnemonic(mnemonic);
    menu.setFont(MENU_FONT);
    menu.setEnabled(interactive);
    return menu;
  }

  /**
   * The mnemonic key doubles as the accelerator with Alt, so "Print" built with VK_P also fires on
   * Alt+P.
   */
  protected JMenuItem createMenuItem(final String name, final int mnemonic) {
    JMenuItem menuItem = new JMenuItem(name, mnemonic);
    menuItem.setAccelerator(KeyStroke.getKeyStroke(mnemonic, ActionEvent.ALT_MASK));
    menuItem.addActionListener(this);
    menuItem.setFont(MENU_FONT);
    menuItem.setEnabled(interactive);
    return menuItem;
  }

  /**
   * The icon path is resolved relative to parent's package; the action command is the name, which
   * actionPerformed matches.
   */
  protected JButton createButton(final Class parent, final String icon, final String name,
      final String tooltip) {
    JButton button = new JButton(new ImageIcon(parent.getResource(icon)));
    button.setMaximumSize(new Dimension(24, 24));
    button.setPreferredSize(new Dimension(24, 24));
    button.setActionCommand(name);
    button.setToolTipText(tooltip);
    button.setMargin(new Insets(0, 0, 0, 0));
    button.addActionListener(this);
    button.setEnabled(interactive);
    button.setFocusPainted(false);
    return button;
  }

  protected JLabel createLabelComponent(final String text) {
    JLabel label = new JLabel(text);
    label.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    label.setForeground(Color.black);
    label.setFont(CONTROL_FONT);
    return label;
  }

  protected JComponent createEmptyComponent() {
    return createLabelComponent("");
  }

  protected abstract JMenu addMenu(JMenu menu);

  protected abstract JMenuItem addMenuItem(JMenuItem menuItem);

  protected abstract JButton addButton(JButton button);

  protected abstract JComponent addUserComponent(int index);

  /**
   * Runs once from each constructor path and needs session to be set already, since the title,
   * printer and images depend on it.
   */
  protected void init() throws TalrorelException {

    JPanel controlBox;
    paused = false;

    // Get the product and version information

    TalrorelProperties properties = session.getProperties();
    myProductName = "Talrorel " + properties.get("talrorel.product");
    productVersion = properties.get("talrorel.version");

    // A configured printer name becomes the default printer for printScreen's job attributes; when
    // the property is absent, the toolkit's default applies.
    String printerName = properties.get("talrorel.emulator.printer", null);
    if (printerName != null) {
      jobAttributes.setPrinter(printerName);
    }

    // These UIManager settings change application-wide defaults, not only this frame.
    UIManager.put("OptionPane.font", CONTROL_FONT);

    // Specify the title

    setTitle(getProductName() + " - " + session.getName());

    // Set the scroll bar color

    UIDefaults defaults = UIManager.getLookAndFeelDefaults();
    defaults.put("ScrollBar.background", SystemColor.controlHighlight);
    defaults.put("ScrollBar.foreground", SystemColor.control);
    defaults.put("ScrollBar.track", SystemColor.controlHighlight);
    defaults.put("ScrollBar.trackHighlight", SystemColor.controlDkShadow);
    defaults.put("ScrollBar.thumb", SystemColor.control);
    defaults.put("ScrollBar.thumbHighlight", SystemColor.controlHighlight);
    defaults.put("ScrollBar.thumbDarkShadow", SystemColor.controlDkShadow);
    defaults.put("ScrollBar.thumbLightShadow", SystemColor.controlShadow);

    // Load the images

    if (development) {
      icon = new ImageIcon(AbstractSwing.class.getResource("images/swing_icon.jpg"));
    } else {
      icon = new ImageIcon(AbstractSwing.class.getResource("images/talrorel_icon.jpg"));
    }
    setIconImage(getIcon().getImage());

    image = new ImageIcon(AbstractSwing.class.getResource("images/talrorel.jpg"));

    // Create the menu bar

    JMenuBar menuBar = new JMenuBar();

    JMenu fileMenu = createMenu("File", KeyEvent.VK_F);

    fileMenu.add(createMenuItem("Open Session...", KeyEvent.VK_O));

    // Each pass adds an item, and addMenuItem returns the next item to place after it or null to
    // stop. This lets a subclass insert any number of items after Close Session; the same pattern
    // follows Paste and Keyboard Mapping.
    JMenuItem menuItem = createMenuItem("Close Session", KeyEvent.VK_L);
    while (menuItem != null) {
      fileMenu.add(menuItem);
      menuItem = addMenuItem(menuItem);
    }

    fileMenu.add(createMenuItem("Print", KeyEvent.VK_P));
    fileMenu.addSeparator();
    fileMenu.add(createMenuItem("Exit", KeyEvent.VK_X));
    menuBar.add(fileMenu);

    JMenu editMenu = createMenu("Edit", KeyEvent.VK_E);

    editMenu.add(createMenuItem("Copy", KeyEvent.VK_C));
    menuItem = createMenuItem("Paste", KeyEvent.VK_V);
    while (menuItem != null) {
      editMenu.add(menuItem);
      menuItem = addMenuItem(menuItem);
    }

    // addMenu works the same way for whole menus, so a subclass can insert menus between Edit and
    // Help.
    while (editMenu != null) {
      menuBar.add(editMenu);
      editMenu = addMenu(editMenu);
    }

    JMenu helpMenu = createMenu("Help", KeyEvent.VK_H);

    menuItem = createMenuItem("Keyboard Mapping...", KeyEvent.VK_K);
    while (menuItem != null) {
      helpMenu.add(menuItem);
      menuItem = addMenuItem(menuItem);
    }

    helpMenu.addSeparator();

    // The command text begins with "About ", which actionPerformed matches by prefix, as it does
    // for the tool bar's "About " button.
    helpMenu.add(createMenuItem("About " + getProductName() + "...", KeyEvent.VK_A));
    menuBar.add(helpMenu);

    setJMenuBar(menuBar);

    // Add the status bar

    controlBox = new JPanel();
    // Seven equal cells: positions 0 to 3 hold the connection, lock, insert and secure labels, and
    // 4 to 6 hold the subclass's components.
    controlBox.setLayout(new GridLayout(1, 7));

    connectionLabel = createLabelComponent(" Disconnected");
    controlBox.add(connectionLabel);

    lockedLabel = createLabelComponent("");
    controlBox.add(lockedLabel);

    insertLabel = createLabelComponent("");
    controlBox.add(insertLabel);

    sslLabel = createLabelComponent("");
    controlBox.add(sslLabel);

    // The pause, time and cursor labels are created disabled and are not added here; each becomes
    // active only if a subclass returns it from addUserComponent.
    pauseLabel = createLabelComponent("");
    pauseLabel.setEnabled(false);

    timeLabel = createLabelComponent("");
    timeLabel.setEnabled(false);

    cursorLabel = createLabelComponent("");
    cursorLabel.setEnabled(false);

    // Counting down places index 2 at position 4, index 1 at position 5 and index 0 at position 6.
    // Each returned component is enabled, which is what turns on the matching optional behaviour.
    for (int i = 2; i >= 0; --i) {
      JComponent component = addUserComponent(i);
      component.setEnabled(true);
      controlBox.add(component, 6 - i);
    }

    // Create the tool bar

    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    toolBar.setBorder(BorderFactory.createEtchedBorder());

    toolBar.add(createButton(AbstractSwing.class, "images/connect.gif", "Open Session",
        "Opens a session"));
    toolBar.add(Box.createHorizontalStrut(2));

    JButton button = createButton(AbstractSwing.class, "images/disconnect.gif", "Close Session",
        "Closes a session");
    while (button != null) {
      toolBar.add(button);
      toolBar.add(Box.createHorizontalStrut(2));
      button = addButton(button);
    }

    toolBar.add(createButton(AbstractSwing.class, "images/print.gif", "Print", "Prints the screen"));
    toolBar.add(Box.createHorizontalStrut(2));
    toolBar.add(createButton(AbstractSwing.class, "images/exit.gif", "Exit", "Exits the program"));
    toolBar.add(Box.createHorizontalStrut(2));

    // Checked after the status bar is built, so the Pause button appears only when the subclass
    // enabled the pause label there.
    if (pauseLabel.isEnabled()) {
      toolBar.add(createButton(AbstractSwing.class, "images/pause.gif", "Pause", "Pauses the screen"));
      toolBar.add(Box.createHorizontalStrut(2));
    }

    toolBar.add(createButton(AbstractSwing.class, "images/copy.gif", "Copy",
        "Copies the highlighted text to the clipboard"));
    toolBar.add(Box.createHorizontalStrut(2));

    button = createButton(AbstractSwing.class, "images/paste.gif", "Paste",
        "Pastes the contents of the clipboard onto the screen");
    while (button != null) {
      toolBar.add(button);
      toolBar.add(Box.createHorizontalStrut(2));
      button = addButton(button);
    }

    toolBar.add(createButton(AbstractSwing.class, "images/help.gif", "Keyboard Mapping",
        "Keyboard help"));
    toolBar.add(Box.createHorizontalStrut(2));
    toolBar.add(createButton(AbstractSwing.class, "images/about.gif", "About ", "About the program"));

    // Create the emulator panel

    panel = createPanel();

    // Adds the toolbar, panel and status bar to the main panel

    if (interactive) {
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(final WindowEvent event) {
          exitProgram();
        }
      });
    }

    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(toolBar, BorderLayout.NORTH);
    getContentPane().add(panel.createPane(), BorderLayout.CENTER);
    getContentPane().add(controlBox, BorderLayout.SOUTH);
    setResizable(interactive);
    pack();

    // Centers the window

    Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension size = getSize();
    setLocation((dimension.width - size.width) / 2, (dimension.height - size.height) / 2);

    // Starts the timer before the frame becomes visible, so the first endTime measures from
    // startup.
    resetTime();
    beginTime();

    setVisible(true);

    panel.paintComponent(null);
  }

  /**
   * Updates the user interface.
   *
   * @exception TalrorelException if the panel cannot be updated
   */

  public void update() throws TalrorelException {
    update(false);
  }

  /**
   * Refreshes the panel first, so the lock and insert indicators reflect the state after the panel
   * update.
   */
  void update(final boolean b) throws TalrorelException {
    panel.update(b);
    checkLocked();
    checkInsert();
  }

  /**
   * Required by ClipboardOwner; losing the clipboard needs no action here.
   */
  public void lostOwnership(final Clipboard clipboard, final Transferable transferable) {}

  /**
   * Does nothing when not connected. If the user answers No, the connection and connected flag
   * stay as they were.
   */
  private void confirmDisconnect() {
    if (connected) {

      // Display message that you are disconnecting software vs host

      String name = session.getName();
      // If the session is named after the OS user, the confirmation names the talrorel.host property
      // instead. If that lookup fails, the session name is kept.
      if (name.equalsIgnoreCase(System.getProperty("user.name"))) {
        try {
          name = session.getProperties().get("talrorel.host");
        } catch (TalrorelException ex) {}
      } else if (getProductName().equals(myProductName)) {
        name = "Host";
      }

      beep(1);
      int i = JOptionPane.showConfirmDialog(this,
          "Are you sure you want to disconnect " + name + "?",
          "Close Session", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      if (i == JOptionPane.YES_OPTION) {
        disconnect();
      }
    }
  }

  /**
   * Marks the frame connected before the panel connects. The Secure label depends on the
   * talrorel.ssl property, which defaults to false. Any TalrorelException goes to the panel's
   * handler instead of propagating.
   */
  void reconnect() {
    try {
      setConnected(true);
      checkLocked();

      if (session.getProperties().getBoolean("talrorel.ssl", false)) {
        sslLabel.setText(" Secure");
      }

      panel.connect();
      // The timer is restarted only when the window property is explicitly false; here its default
      // is true.
      if (!session.getProperties().getBoolean("window", true)) {
        resetTime();
        beginTime();
      }
    } catch (TalrorelException ex) {
      panel.processException(ex);
    }
  }

  /**
   * Runs on a new thread so the confirmation dialog and connect do not hold the caller, and
   * actionLock is released quickly.
   */
  private void openSession() {
    Runnable task = new Runnable() {
      public void run() {
        // This lock is also held by exitProgram, so exiting waits for an open in progress and the
        // reverse. If the user declines to disconnect, connected stays true and nothing is opened.
        synchronized (openExitLock) {
          confirmDisconnect();
          if (connected) {
            return;
          }

          beginTime();

          // A failed connect aborts the session so it is left unopened.
          if (connect()) {
            reconnect();
          } else {
            session.abort();
          }
        }
      }
    };
    new Thread(task).start();
  }

  /**
   * Exit asks for confirmation and disconnects. In interactive mode it saves the panel's default
   * font size as one line in ~/.talrorel.emulator.cfg, then ends the JVM. A failed write is ignored
   * and does not stop the exit.
   */
  private void exitProgram() {
    synchronized (openExitLock) {
      beep(1);
      int i = JOptionPane.showConfirmDialog(this,
          "Are you sure you want to exit " + getProductName() + "?",
          "Exit Program", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

      if (i == JOptionPane.YES_OPTION) {
        disconnect();

        if (isInteractive()) {
          try {
            String cfgName = System.getProperty("user.home") + File.separator
                + ".talrorel.emulator.cfg";
            BufferedWriter out = new BufferedWriter(new FileWriter(cfgName));
            // Writes the panel's default font size as a float string, such as "12.0", followed by
            // a newline.
            out.write(String.valueOf(panel.myDefaultFont.getSize2D()));
            out.newLine();
            out.close();
          } catch (Exception ex) {

            // Ignore...
          }
        }
        // Ends the JVM while still holding openExitLock, so no open can start after the exit is
        // confirmed.
        System.exit(0);
      }
    }
  }

  protected abstract boolean processAction(ActionEvent event);

  public void actionPerformed(final ActionEvent event) {
    synchronized (actionLock) {

      // A true result means the subclass has fully handled the event and the built-in commands are
      // skipped.
      if (processAction(event)) {
        return;
      }

      // Commands are matched in this order; prefix matches let a menu item such as "Open
      // Session..." and the tool bar's "Open Session" share one branch. A command that matches
      // nothing is ignored.
      String s = event.getActionCommand();
      if (s.equals("Exit")) {
        exitProgram();
      } else if (s.startsWith("About ")) {
        JOptionPane.showMessageDialog(this, getProductName() + " Version " + productVersion + "\n"
            + "Copyright \u00a9 Example Vendor\u2122 Inc.\n" + "All Rights Reserved.\n"
            + "www.examplevendor.example" + "\nJava\u2122 version: "
            + System.getProperty("java.version") + "\n\n", "About " + getProductName(),
            JOptionPane.INFORMATION_MESSAGE, image);
      } else if (s.startsWith("Open Session")) {
        openSession();
      } else if (s.equals("Close Session")) {
        // Closing asks for confirmation on a new thread, outside openExitLock.
        Runnable task = new Runnable() {
          public void run() {
            confirmDisconnect();
          }
        };
        new Thread(task).start();
      } else if (s.startsWith("Keyboard Mapping")) {
        showKeyboardMapping();
      } else if (s.equals("Slow")) {
        speed = SLOW_SPEED;
      } else if (s.equals("Medium")) {
        speed = MEDIUM_SPEED;
      } else if (s.equals("Fast")) {
        speed = FAST_SPEED;
      } else if (s.equals("Print")) {
        printScreen();
      } else if (s.equals("Copy")) {
        panel.copy();
      } else if (s.equals("Paste")) {
        panel.paste();
      } else if (s.equals("Pause")) {
        setPaused(!paused);
      }
    }
  }

  /**
   * Printing is refused while not interactive or not connected.
   */
  private void printScreen() {
    if (!interactive || !connected) {
      return;
    }

    // getPrintJob runs on the calling thread and may show the print dialog; it returns null when
    // the user cancels, and the task then ends without printing.
    final PrintJob printJob = getToolkit().getPrintJob(this, "Print Screen", jobAttributes,
        pageAttributes);

    Runnable task = new Runnable() {
      public void run() {
        if (printJob == null) {
          return;
        }

        // Rendering runs on a new thread; the Graphics is disposed before end so the page is
        // complete when the job ends.
        Graphics g = printJob.getGraphics();
        if (g != null) {
          panel.printScreen(g, printJob.getPageDimension());
          g.dispose();
        }
        printJob.end();
      }
    };
    new Thread(task).start();
  }

  private void showKeyboardMapping() {
    // Modal, so setVisible(true) at the end blocks until OK or Enter hides the dialog.
    final JDialog dialog = new JDialog(this, "Keyboard Mapping", true);
    dialog.setResizable(false);

    JTextArea textArea = new JTextArea();
    textArea.setFont(TEXT_FONT);

    JScrollPane scrollPane = new JScrollPane(textArea);
    scrollPane.setPreferredSize(new Dimension(200, 100));

    JButton button = new JButton("OK");
    button.setFont(CONTROL_FONT);
    button.addActionListener(new ActionListener() {
      public void actionPerformed(final ActionEvent event) {
        dialog.setVisible(false);
      }
    });
    button.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
          dialog.setVisible(false);
        }
      }
    });

    JPanel buttonPane = new JPanel();
    buttonPane.add(Box.createHorizontalGlue());
    buttonPane.add(button);
    buttonPane.add(Box.createHorizontalGlue());

    textArea.setEditable(false);
    textArea.setBackground(buttonPane.getBackground());

    dialog.getContentPane().setLayout(new BorderLayout());
    dialog.getContentPane().add(Box.createHorizontalStrut(5), BorderLayout.EAST);
    dialog.getContentPane().add(Box.createHorizontalStrut(5), BorderLayout.WEST);
    dialog.getContentPane().add(Box.createVerticalStrut(5), BorderLayout.NORTH);
    dialog.getContentPane().add(scrollPane, BorderLayout.CENTER);
    dialog.getContentPane().add(buttonPane, BorderLayout.SOUTH);

    FontMetrics metrics = getFontMetrics(TEXT_FONT);
    int w = 0;
    int sw = metrics.charWidth(' ');
    // Lists the panel's key map in its iteration order, one line per key stroke.
    LinkedHashMap map = panel.getKeyMap();
    Set<KeyStroke> set = map.keySet();

    for (KeyStroke stroke : set) {
      String str = String.valueOf(map.get(stroke));
      textArea.append(" ");
      textArea.append(str);
      // Pads each action text with spaces until its pixel width reaches at least 105. With a
      // 4-pixel space and a 60-pixel text, w starts at 64, and 11 spaces bring it to 108, which
      // aligns the key column.
      w = metrics.stringWidth(str) + sw;

      while (w < 105) {
        textArea.append(" ");
        w += sw;
      }
      if (w < 84) {
        textArea.append("\t");
      }
      textArea.append("    ");
      // Modifier text comes first and is followed by a space only when modifiers are present, so
      // an unmodified key shows just its name.
      textArea.append(KeyEvent.getKeyModifiersText(stroke.getModifiers()));
      if (stroke.getModifiers() != 0) {
        textArea.append(" ");
      }
      textArea.append(KeyEvent.getKeyText(stroke.getKeyCode()));
      textArea.append("\n");
    }

    textArea.setCaretPosition(0);

    dialog.pack();

    // Centres the dialog over this frame rather than over the screen, using the frame's on-screen
    // position.
    Point point = getLocationOnScreen();
    Dimension size = getSize();
    Dimension dimension = dialog.getSize();
    dialog.setLocation(point.x + ((size.width - dimension.width) / 2), point.y
        + ((size.height - dimension.height) / 2));
    button.grabFocus();
    dialog.setVisible(true);
  }

  /**
   * Resets the indicators without aborting the session. The window is hidden and disposed only
   * when the window property is true, which defaults to false here.
   */
  public void close() {
    panel.close();
    setConnected(false);
    setLocked(false);
    checkInsert();

    if (session.getProperties().getBoolean("window", false)) {
      setVisible(false);
      dispose();
    }
  }

  @Override
  protected void finalize() {
    session = null;
    setVisible(false);
    dispose();
  }
}
