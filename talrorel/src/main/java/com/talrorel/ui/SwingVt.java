/*
 * Provides a Swing front end for VT terminal sessions: it builds a SessionVt with its "window"
 * property set to false, shows it in a PanelVt, and fills the user component rows with time,
 * cursor or pause widgets. Before a session is opened, connect shows a modal dialog that is
 * pre-filled from the session properties. It checks what the user entered, writes the values back
 * to those properties and only then calls open. The dialog's listeners and connect share the
 * connectCancelled flag under dialogLock. The main method starts the frame from either the class
 * or the current user name as its resource.
 */
package com.talrorel.ui;

import com.talrorel.AbstractSession;
import com.talrorel.SessionVt;
import com.talrorel.util.TalrorelException;
import com.talrorel.util.TalrorelProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * SwingVt class.
 *
 */
public class SwingVt extends AbstractSwing {

  /**
   * Guards connectCancelled, which the window-close and Cancel listeners write and connect reads
   * once the modal dialog returns.
   */
  private final Object dialogLock = new Object();
  /**
   * Order matters: a terminal's position is compared with MIN_VT220, and the stored
   * "talrorel.terminal" value is matched against these names by prefix.
   */
  protected final static String[] TERMINALS = {"VT100", "DEC-VT100", "ANSI",
      "XTERM", "VT220", "DEC-VT220"};
  /**
   * Index of "VT220" in TERMINALS; entries from here on enable the rows spinner, and lower ones
   * force MIN_ROWS.
   */
  protected final static int MIN_VT220 = 4;
  /**
   * Lower bound of the rows spinner and of the check made after the dialog closes; it is also the
   * value forced for terminals below MIN_VT220.
   */
  protected final static int MIN_ROWS = 24;
  protected final static int MAX_ROWS = 51;
  /**
   * Reset to false each time the dialog is shown, set to true by Cancel or by closing the window;
   * OK and Enter leave it false.
   */
  private boolean connectCancelled;

  /**
   * Constructs a new <code>SwingVt</code>.
   *
   */
  public SwingVt() {
  }

  /**
   * Constructs a new <code>SwingVt</code>.
   *
   * @param rsc
   *        resource
   * @throws TalrorelException
   *         on failure
   *
   */
  protected SwingVt(String rsc) throws TalrorelException {
    super(rsc);
  }

  /**
   * Constructs a new <code>SwingVt</code>.
   *
   * @param object
   *        object
   * @throws TalrorelException
   *         on failure
   *
   */
  protected SwingVt(Object object) throws TalrorelException {
    super(object);
  }

  /**
   * Constructs a new <code>SwingVt</code>.
   *
   * @param session
   *        session
   * @throws TalrorelException
   *         on failure
   *
   */
  public SwingVt(SessionVt session) throws TalrorelException {
    super(session);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.talrorel.ui.AbstractSwing#createSession(java.lang.String)
   */
  protected AbstractSession createSession(String props) throws TalrorelException {
    AbstractSession session = new SessionVt(props);
    session.getProperties().set("window", "false");
    return session;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.talrorel.ui.AbstractSwing#createPanel()
   */
  protected AbstractPanel createPanel() throws TalrorelException {
    return new PanelVt(this);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.talrorel.ui.AbstractSwing#addMenu(javax.swing.JMenu)
   */
  protected JMenu addMenu(JMenu menu) {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.talrorel.ui.AbstractSwing#addMenuItem(javax.swing.JMenuItem)
   */
  protected JMenuItem addMenuItem(JMenuItem menuItem) {
    return null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.talrorel.ui.AbstractSwing#addUserComponent(int)
   */
  protected JComponent addUserComponent(int row) {
    // Row 0 shows the time component in development mode and the cursor component otherwise. Row 1
    // is always empty, row 2 is the pause component or empty, and any other row returns null.
    JComponent component = null;
    switch (row) {
      case 0:
        if (isDevelopment()) {
          component = getTimeComponent();
        } else {
          component = getCursorComponent();
        }
        break;
      case 1:
        component = createEmptyComponent();
        break;
      case 2:
        if (isDevelopment()) {
          component = getPauseComponent();
        } else {
          component = createEmptyComponent();
        }
        break;
      default:
        break;
    }
    return component;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.talrorel.ui.AbstractSwing#addButton(javax.swing.JButton)
   */
  protected JButton addButton(JButton button) {
    return null;
  }

  /**
   * Replaces backslash escape sequences with the characters they stand for.
   * 
   * @param s
   *        original string
   * @return converted string
   */
  private String unescape(String s) {
    if (s == null)
      return null;
    int slash = 0;
    // With no backslash the input string itself is returned unchanged.
    if ((slash = s.indexOf('\\')) == -1)
      return s;
    // p is the start of the text not yet copied, and slash is the index of the backslash being
    // handled.
    int p = 0;
    char[] t = s.toCharArray();
    int i = 0;
    int len = s.length();
    StringBuffer sb = new StringBuffer(len);
    do {
      // Copies the literal run between the previous escape and this backslash.
      sb.append(t, p, slash - p);
      char c;
      // A lone backslash at the end is kept as is; p becomes len, so the final append copies
      // nothing.
      if (++slash >= len) {
        p = slash;
        sb.append('\\');
        break;
      }
      switch (c = t[slash]) {
        case 'n':
          sb.append('\n');
          p = slash + 1;
          break;
        case 'r':
          sb.append('\r');
          p = slash + 1;
          break;
        case 't':
          sb.append('\t');
          p = slash + 1;
          break;
        case 'f':
          sb.append('\f');
          p = slash + 1;
          break;
        case 'b':
          sb.append('\b');
          p = slash + 1;
          break;
        case '\\':
          sb.append('\\');
          p = slash + 1;
          break;
        case 'u':
          p = slash + 1;
          try {
            sb.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
            p += 4;
          } catch (IndexOutOfBoundsException | NumberFormatException e) {
            // A short or non-hex escape is kept as typed, like an unknown one.
            sb.append('\\').append('u');
          }
          break;
        default:
          // An unknown escape such as \q is kept as both characters, backslash and 'q'.
          sb.append('\\');
          p = slash + 1;
          sb.append(t[slash]);
          break;
      }
    } while ((slash = s.indexOf('\\', p)) != -1);
    // Appends whatever follows the last escape.
    sb.append(t, p, len - p);
    return sb.toString();
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.talrorel.ui.AbstractSwing#connect()
   */
  protected boolean connect() {
    // Stays false unless open returns without throwing; every cancel or validation failure returns
    // false before reaching open.
    boolean doOpen = false;
    try {
      TalrorelProperties props = getSession().getProperties();
      // When "connectDialog" is false, no dialog is shown and the session opens with the
      // properties as they are.
      if (props.getBoolean("connectDialog", true)) {
        synchronized (dialogLock) {
          connectCancelled = false;
        }
        // Modal, so setVisible(true) below blocks until one of the listeners hides the dialog.
        final JDialog dialog = new JDialog(this, "Open Session", true);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.setResizable(false);
        // Closing the window does nothing by default, so the window listener below marks the
        // attempt as cancelled.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
          public void windowClosing(WindowEvent e) {
            synchronized (dialogLock) {
              connectCancelled = true;
              dialog.setVisible(false);
            }
          }
        });
        // Enter in any field hides the dialog without setting connectCancelled, so it acts like
        // OK.
        KeyAdapter keyListener = new KeyAdapter() {
          public void keyPressed(KeyEvent k) {
            if (k.getKeyCode() == KeyEvent.VK_ENTER) {
              dialog.setVisible(false);
            }
          }
        };

        JButton okButton = new JButton("OK");
        okButton.setFont(CONTROL_FONT);
        okButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            dialog.setVisible(false);
          }
        });
        okButton.addKeyListener(keyListener);

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setFont(CONTROL_FONT);
        cancelButton.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            synchronized (dialogLock) {
              connectCancelled = true;
              dialog.setVisible(false);
            }
          }
        });

        JPanel panel = new JPanel();
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(cancelButton);
        panel.add(Box.createHorizontalGlue());
        dialog.getContentPane().add(panel, BorderLayout.SOUTH);

        final JPanel fieldPanel = new JPanel();
        // Ten rows of label/control pairs; the first row holds two glue cells as a spacer.
        fieldPanel.setLayout(new GridLayout(10, 2));
        fieldPanel.add(Box.createHorizontalGlue());
        fieldPanel.add(Box.createHorizontalGlue());

        JLabel hostLabel = new JLabel("Host:");
        hostLabel.setFont(CONTROL_FONT);
        hostLabel.setForeground(Color.black);
        fieldPanel.add(hostLabel);
        final JTextField hostField = new JTextField();
        hostField.setText(props.get("talrorel.host", ""));
        hostField.setFont(TEXT_FONT);
        hostField.addKeyListener(keyListener);
        fieldPanel.add(hostField);

        JLabel portLabel = new JLabel("Port:");
        portLabel.setFont(CONTROL_FONT);
        portLabel.setForeground(Color.black);
        fieldPanel.add(portLabel);
        JPanel portPanel = new JPanel();
        portPanel.setLayout(new GridLayout(1, 1));
        final JTextField portField = new JTextField();
        portField.setFont(TEXT_FONT);
        portField.setText(props.get("talrorel.port", DEFAULT_PORT));
        portField.addKeyListener(keyListener);
        portPanel.add(portField);
        portPanel.add(Box.createHorizontalGlue());
        portPanel.add(Box.createHorizontalGlue());
        fieldPanel.add(portPanel);

        JLabel autoReconnectLabel = new JLabel("Auto Reconnect:");
        autoReconnectLabel.setFont(CONTROL_FONT);
        autoReconnectLabel.setForeground(Color.black);
        fieldPanel.add(autoReconnectLabel);
        final JCheckBox autoReconnectBox = new JCheckBox();
        autoReconnectBox.setBorder(null);
        // Pre-selected from "talrorel.autoReconnect"; the box's state is written back to that
        // property after OK.
        if (props.getBoolean("talrorel.autoReconnect", false)) {
          autoReconnectBox.setSelected(true);
        }
        fieldPanel.add(autoReconnectBox);

        JLabel answerbackLabel = new JLabel("Answerback:");
        answerbackLabel.setFont(CONTROL_FONT);
        answerbackLabel.setForeground(Color.black);
        fieldPanel.add(answerbackLabel);
        final JTextField answerbackField = new JTextField();
        answerbackField.setFont(TEXT_FONT);
        // Takes the host field's preferred size so both text fields line up in the grid.
        answerbackField.setPreferredSize(hostField.getPreferredSize());
        answerbackField.setText(props.get("answerback", ""));
        answerbackField.addKeyListener(keyListener);
        fieldPanel.add(answerbackField);

        JLabel newlineLabel = new JLabel("Newline Mode:");
        newlineLabel.setFont(CONTROL_FONT);
        newlineLabel.setForeground(Color.black);
        fieldPanel.add(newlineLabel);
        final JCheckBox newlineBox = new JCheckBox();
        newlineBox.setBorder(null);
        newlineBox.setSelected(props.getBoolean("newlineMode", true));
        fieldPanel.add(newlineBox);

        JLabel autowrapLabel = new JLabel("Autowrap:");
        autowrapLabel.setFont(CONTROL_FONT);
        autowrapLabel.setForeground(Color.black);
        fieldPanel.add(autowrapLabel);
        final JCheckBox autowrapBox = new JCheckBox();
        autowrapBox.setBorder(null);
        autowrapBox.setSelected(props.getBoolean("autowrap", true));
        fieldPanel.add(autowrapBox);

        JLabel sslTextLabel = new JLabel("SSL:");
        sslTextLabel.setFont(CONTROL_FONT);
        sslTextLabel.setForeground(Color.black);
        fieldPanel.add(sslTextLabel);
        final JCheckBox sslBox = new JCheckBox();
        sslBox.setBorder(null);
        // With SSL on, the port default becomes 992 instead of 23, but a stored "talrorel.port"
        // still takes priority.
        if (props.getBoolean("talrorel.ssl", false)) {
          sslBox.setSelected(true);
          portField.setText(props.get("talrorel.port", DEFAULT_SSL_PORT));
        }
        fieldPanel.add(sslBox);
        // Toggling SSL overwrites the port field with 992 or 23 and discards any port the user
        // typed.
        sslBox.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            String portValue = DEFAULT_PORT;
            if (sslBox.isSelected())
              portValue = DEFAULT_SSL_PORT;
            portField.setText(portValue);
          }
        });

        // Prefix match on the upper-cased name: "vt2" becomes "VT2", which first matches "VT220"
        // at index 4. An absent or empty name is a prefix of every entry, so it selects index 0,
        // and no match also leaves 0.
        int terminal = 0;
        String termName = props.get("talrorel.terminal", "").toUpperCase();
        for (int i = 0; i < TERMINALS.length; i++) {
          if (TERMINALS[i].startsWith(termName)) {
            terminal = i;
            break;
          }
        }
        JLabel rowsLabel = new JLabel("Rows:");
        rowsLabel.setFont(CONTROL_FONT);
        rowsLabel.setForeground(Color.black);
        fieldPanel.add(rowsLabel);
        // Forced to 24 when the stored value is smaller or when the terminal is below VT220. For
        // example, 40 rows with ANSI (index 2) becomes 24.
        int rows = props.getCardinal("talrorel.rows", MIN_ROWS);
        if (rows < MIN_ROWS || terminal < MIN_VT220) {
          rows = MIN_ROWS;
        }
        final Spinner spinner = new Spinner(rows, MIN_ROWS, MAX_ROWS);
        JPanel rowsPanel = new JPanel();
        rowsPanel.setLayout(new GridLayout(1, 1));
        spinner.setFont(TEXT_FONT);
        spinner.addKeyListener(keyListener);
        spinner.setEnabled(terminal >= MIN_VT220);
        rowsPanel.add(spinner);
        rowsPanel.add(Box.createHorizontalGlue());
        rowsPanel.add(Box.createHorizontalGlue());
        fieldPanel.add(rowsPanel);

        JLabel terminalLabel = new JLabel("Terminal:");
        terminalLabel.setFont(CONTROL_FONT);
        terminalLabel.setForeground(Color.black);
        fieldPanel.add(terminalLabel);
        final JComboBox terminalBox = new JComboBox(TERMINALS);
        terminalBox.setFont(CONTROL_FONT);
        // Picking a terminal below VT220 disables the spinner and resets it to MIN_ROWS, so a
        // larger row count never goes with such a terminal.
        terminalBox.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            spinner.setEnabled(terminalBox.getSelectedIndex() >= MIN_VT220);
            if (!spinner.isEnabled()) {
              spinner.setValue(MIN_ROWS);
            }
          }
        });
        terminalBox.setSelectedIndex(terminal);
        // Fixed width of 145, with a height two pixels taller than the host field.
        terminalBox.setPreferredSize(new Dimension(145,
            (int) hostField.getPreferredSize().getHeight() + 2));
        fieldPanel.add(terminalBox);

        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(Box.createHorizontalStrut(40), BorderLayout.WEST);
        contentPanel.add(Box.createHorizontalStrut(40), BorderLayout.EAST);
        contentPanel.add(fieldPanel, BorderLayout.CENTER);
        dialog.getContentPane().add(contentPanel, BorderLayout.NORTH);

        // Each radio button is pre-selected only if getSpeed returns exactly its speed; any other
        // value leaves none selected. Clicks go to this frame's own actionPerformed.
        JRadioButton slowButton = new JRadioButton("Slow");
        slowButton.setFont(CONTROL_FONT);
        slowButton.setSelected(getSpeed() == SLOW_SPEED);
        slowButton.addActionListener(this);
        JRadioButton mediumButton = new JRadioButton("Medium");
        mediumButton.setFont(CONTROL_FONT);
        mediumButton.setSelected(getSpeed() == MEDIUM_SPEED);
        mediumButton.addActionListener(this);
        JRadioButton fastButton = new JRadioButton("Fast");
        fastButton.setFont(CONTROL_FONT);
        fastButton.setSelected(getSpeed() == FAST_SPEED);
        fastButton.addActionListener(this);
        ButtonGroup speedGroup = new ButtonGroup();
        speedGroup.add(slowButton);
        speedGroup.add(mediumButton);
        speedGroup.add(fastButton);

        JPanel speedPanel = new JPanel();
        JLabel speedLabel = new JLabel("  Update Speed:  ");
        speedLabel.setForeground(Color.black);
        speedPanel.add(speedLabel);
        JPanel speedButtonPanel = new JPanel();
        speedButtonPanel.add(slowButton);
        speedButtonPanel.add(mediumButton);
        speedButtonPanel.add(fastButton);
        speedPanel.add(speedButtonPanel);
        dialog.getContentPane().add(speedPanel, BorderLayout.CENTER);

        dialog.pack();
        dialog.setLocationRelativeTo(this);
        // The focus starts on OK, so pressing Enter right away accepts the pre-filled values.
        okButton.grabFocus();
        // Blocks here until OK, Enter, Cancel or closing the window hides the dialog.
        dialog.setVisible(true);
        dialog.dispose();

        // The flag is read under the same lock the listeners use to set it.
        synchronized (dialogLock) {
          if (connectCancelled) {
            return false;
          }
        }

        // Each validation failure beeps, shows an error and returns false without opening the
        // session; the host and port only need to be non-blank after trimming.
        if (hostField.getText().trim().equals("")) {
          beep(1);
          JOptionPane.showMessageDialog(this, "Host not specified",
              "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
          return false;
        }
        if (portField.getText().trim().equals("")) {
          beep(1);
          JOptionPane.showMessageDialog(this, "Port not specified",
              "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
          return false;
        }
        // Checks the spinner's value again against the same MIN_ROWS to MAX_ROWS range before it
        // is stored.
        if (spinner.getValue() < MIN_ROWS || spinner.getValue() > MAX_ROWS) {
          beep(1);
          JOptionPane.showMessageDialog(this,
              "Invalid numer of rows: " + spinner.getValue(),
              "Open Session Error", JOptionPane.ERROR_MESSAGE, getIcon());
          return false;
        }

        // Values are stored only after every check has passed, so a cancelled or rejected dialog
        // leaves the properties untouched.
        props.set("talrorel.host", hostField.getText().trim());
        props.set("talrorel.port", portField.getText().trim());
        props.set("talrorel.ssl", String.valueOf(sslBox.isSelected()));
        // Unescaped so that sequences such as \r typed into the field become real control
        // characters in the answerback.
        props.set("answerback", unescape(answerbackField.getText()));
        props.set("newlineMode", String.valueOf(newlineBox.isSelected()));
        props.set("autowrap", String.valueOf(autowrapBox.isSelected()));
        // The full terminal name is stored, so on the next run the prefix match finds the same
        // entry again.
        props.set("talrorel.terminal",
            (String) terminalBox.getSelectedItem());
        props.set("talrorel.rows", String.valueOf(spinner.getValue()));
        props.set("talrorel.autoReconnect",
            String.valueOf(autoReconnectBox.isSelected()));
      }

      // Reached both after the dialog and when the dialog is turned off. A TalrorelException from
      // any step goes to the panel's processException, and connect then returns false.
      getSession().open();
      doOpen = true;
    } catch (TalrorelException e) {
      getPanel().processException(e);
    }
    return doOpen;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.talrorel.ui.AbstractSwing#processAction(java.awt.event.ActionEvent)
   */
  protected boolean processAction(ActionEvent event) {
    return false;
  }

  /**
   * Runs application.
   * 
   * @param arg
   *        "-jagacyuser" to use the user name as the resource
   */
  public static void main(String[] arg) {
    try {
      Object resource = SwingVt.class;
      // The first argument is compared without regard to case; with "-jagacyuser" the system user
      // name replaces the class as the resource.
      if (arg.length > 0 && arg[0].equalsIgnoreCase("-jagacyuser")) {
        resource = System.getProperty("user.name");
      }
      new SwingVt(resource);
    } catch (TalrorelException e) {
      // A default-constructed frame is used only to show the error. The exceptions are then
      // printed and the process exits with status 1.
      notify(new SwingVt(), JOptionPane.ERROR_MESSAGE, "Talrorel VT Error",
          e.getMessage() + "\n");
      printExceptions(e);
      System.exit(1);
    }
  }

}
