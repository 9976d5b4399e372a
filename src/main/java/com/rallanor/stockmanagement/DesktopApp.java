/*
 * Desktop stock-management program: main reads command-line flags, takes an exclusive file lock on
 * the data directory so one process owns a workspace, then either runs a headless backup or builds
 * the Swing window on the event thread. The window swaps between a sign-in form and a shell with a
 * sidebar, and show rebuilds the shared content panel from the stock, invoice, account and drive
 * helpers, each given this instance. Long operations go through work, which raises the busy flag
 * that show, window closing and shortcuts check along with the unsaved supplier. Table and Form
 * are reusable widgets: a sortable, searchable table backed by JSON rows, and a two-column grid
 * form whose field snapshots let dialogs detect edits.
 */
package com.rallanor.stockmanagement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableRowSorter;

import org.json.JSONObject;

public final class DesktopApp {
  /**
   * Loaded once from the classpath resource in the static initializer; if the resource is missing
   * or unreadable, class initialization fails with ExceptionInInitializerError, so no mode, not
   * even --version, can run without it.
   */
  static final Properties CONFIG = new Properties();
  static final String VERSION;
  static {
    try (var source = DesktopApp.class.getResourceAsStream("/release.properties")) {
      CONFIG.load(source);
    } catch (Exception unavailable) {
      throw new ExceptionInInitializerError(unavailable);
    }
    // Null when the resource has no version key.
    VERSION = CONFIG.getProperty("version");
  }

  final JFrame frame = new JFrame("Rallanor — Stock Management");
  final JPanel content = new JPanel(new BorderLayout(14, 14));
  final JLabel status = new JLabel("Ready");
  final Repository repo;
  final StockUi stock;
  final InvoiceUi invoices;
  final AccountUi accounts;
  final DriveUi drive;
  final Updates updates;
  /**
   * Insertion order matches the sidebar order; show walks this map to restyle the selected entry.
   */
  final Map<String, JButton> navigation = new LinkedHashMap<>();
  /**
   * Set by work and cleared in its done callback on the event thread; while true, show, work and
   * window closing refuse to act.
   */
  boolean busy;
  /**
   * Screens replace this supplier to report pending edits; show resets it to false once the user
   * has agreed to leave.
   */
  Supplier<Boolean> unsaved = () -> false;
  /**
   * Name of the current screen, so Form.dialog can call show(page) after a save to rebuild it with
   * fresh data.
   */
  String page = "Dashboard";

  public static void main(String[] args) throws Exception {
    // --data-dir is consumed together with its value and only recorded as a system property; the
    // other flags are found with contains, so their position does not matter.
    for (int i = 0; i < args.length; i++)
      if ("--data-dir".equals(args[i])) {
        if (i + 1 >= args.length) throw new IllegalArgumentException("--data-dir requires an absolute path");
        var supplied = Path.of(args[++i]);
        if (!supplied.isAbsolute()) throw new IllegalArgumentException("Data directory must be absolute");
        System.setProperty("rallanor.dataDir", supplied.toString());
      }
    if (Arrays.asList(args).contains("--version")) {
      System.out.println(VERSION);
      return;
    }
    // The task name ends with the hex hash of the user's home path, so each Windows profile has
    // its own task; output is discarded and the exit code ignored, so removing a task that does
    // not exist ends silently.
    if (Arrays.asList(args).contains("--remove-backup-task")) {
      new ProcessBuilder("schtasks.exe", "/Delete", "/TN", "Rallanor Backup " + Integer.toHexString(System.getProperty("user.home").hashCode()), "/F")
          .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start().waitFor();
      return;
    }
    DesktopTheme.setup();
    // The default path is built even when rallanor.dataDir is set, so LOCALAPPDATA must exist in
    // every run that gets this far; if it is missing, Path.of throws a NullPointerException.
    var dataDir = Path.of(System.getProperty("rallanor.dataDir",
        Path.of(System.getenv("LOCALAPPDATA"), "Rallanor", "data").toString()));
    Files.createDirectories(dataDir);
    // The lock file sits inside the data directory, so the lock is per workspace: two different
    // --data-dir values can run side by side.
    lockChannel = FileChannel.open(dataDir.resolve("app.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
    // tryLock returns null instead of blocking when another process holds the lock; the channel
    // and lock live in static fields so they stay open, and the lock held, until the process
    // exits.
    lock = lockChannel.tryLock();
    if (lock == null) {
      // A scheduled --backup-only run that finds the workspace busy exits without showing a
      // dialog.
      if (!Arrays.asList(args).contains("--backup-only"))
        JOptionPane.showMessageDialog(null, "Rallanor is already running for this workspace.");
      lockChannel.close();
      return;
    }
    if (Arrays.asList(args).contains("--backup-only")) {
      var backupRepository = new Repository(dataDir);
      try {
        // The backup runs only when a local session can be resumed and the drive preferences have
        // enabled set to true.
        if (backupRepository.resumeLocal())
          if (DriveUi.prefs(backupRepository).optBoolean("enabled")) DriveUi.backup(backupRepository, "Automatic");
      } catch (Exception failure) {
        // The failure is stored as a "Backup pending:" status only when session data was loaded;
        // otherwise it is dropped and the process simply exits. Either way the finally block
        // releases the lock.
        if (backupRepository.data != null) {
          var backupPrefs = DriveUi.prefs(backupRepository);
          backupPrefs.put("status", "Backup pending: " + failure.getMessage());
          DriveUi.save(backupRepository, backupPrefs);
        }
      } finally {
        lock.release();
        lockChannel.close();
      }
      return;
    }
    // All window construction happens on the event thread; a startup exception becomes a message
    // dialog and no main window is shown.
    SwingUtilities.invokeLater(() -> {
      try {
        var app = new DesktopApp(dataDir);
        app.frame.setVisible(true);
        app.updates.check(false);
      } catch (Exception startupFailure) {
        JOptionPane.showMessageDialog(null, startupFailure.getMessage());
      }
    });
  }

  /**
   * Builds the helpers, configures the frame, then opens either the shell for a resumable local
   * session or the sign-in form.
   */
  DesktopApp(Path dataDir) throws Exception {
    repo = new Repository(dataDir);
    stock = new StockUi(this);
    invoices = new InvoiceUi(this);
    accounts = new AccountUi(this);
    drive = new DriveUi(this);
    updates = new Updates(this);
    frame.setMinimumSize(new Dimension(1000, 680));
    frame.setSize(1280, 820);
    frame.setLocationRelativeTo(null);
    // Closing is left to the listener below so it can refuse while busy or when unsaved changes
    // are kept; the process ends only through its System.exit.
    frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    try {
      // A missing or unreadable icon is ignored and the frame keeps the default icon.
      frame.setIconImage(ImageIO.read(DesktopApp.class.getResource("/icon.png")));
    } catch (Exception ignored) {
    }
    frame.addWindowListener(new WindowAdapter() {
      @Override public void windowClosing(WindowEvent event) {
        if (busy) {
          message("Please wait for the current action.");
          return;
        }
        if (unsaved.get() && !confirm("Discard unsaved changes?")) return;
        frame.dispose();
        System.exit(0);
      }
    });
    try {
      if (repo.resumeLocal()) shell(); else login();
    } catch (Exception failure) {
      login();
      error(new Exception("Local data could not be opened and has not been replaced. "
          + failure.getMessage()));
    }
    // The Swing timer fires on the event thread every 60 seconds for the whole session, whatever
    // screen is showing.
    new Timer(60_000, event -> drive.tick()).start();
  }

  /**
   * Like Runnable but allowed to throw checked exceptions, so button and work can turn failures
   * into dialogs.
   */
  interface Job {
    void run() throws Exception;
  }

  /**
   * Any exception from the action, which runs directly on the event thread, is shown as an error
   * dialog over the button's window instead of propagating.
   */
  static JButton button(String text, Job action) {
    var button = new StableButton(text);
    button.setForeground(DesktopTheme.BLUE);
    button.addActionListener(event -> {
      try {
        action.run();
      } catch (Exception failure) {
        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(button), failure.getMessage(),
            "Please check", JOptionPane.ERROR_MESSAGE);
      }
    });
    return button;
  }

  void error(Exception failure) {
    status.setText("Action failed");
    // Falls back to the exception's simple class name when it has no message, so the dialog is
    // never left without text.
    JOptionPane.showMessageDialog(frame, failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage(),
        "Please check", JOptionPane.ERROR_MESSAGE);
  }

  void message(String text) {
    JOptionPane.showMessageDialog(frame, text, "Rallanor", JOptionPane.INFORMATION_MESSAGE);
  }

  boolean confirm(String question) {
    return JOptionPane.showConfirmDialog(frame, question, "Confirm", JOptionPane.OK_CANCEL_OPTION,
        JOptionPane.WARNING_MESSAGE) == JOptionPane.OK_OPTION;
  }

  /**
   * Must be called on the event thread. If another job is running the call is dropped silently,
   * and neither operation nor success runs.
   */
  void work(String label, Job operation, Runnable success) {
    if (busy) return;
    busy = true;
    status.setText(label);
    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // An empty mouse listener makes the transparent glass pane swallow clicks, so mouse input
    // cannot reach the screen while the job runs; keyboard shortcuts rely on their own busy checks
    // instead.
    JPanel glass = new JPanel();
    glass.setOpaque(false);
    glass.addMouseListener(new MouseAdapter() {
    });
    frame.setGlassPane(glass);
    glass.setVisible(true);
    new SwingWorker<Void, Void>() {
      @Override protected Void doInBackground() throws Exception {
        operation.run();
        return null;
      }

      @Override protected void done() {
        busy = false;
        glass.setVisible(false);
        frame.setCursor(Cursor.getDefaultCursor());
        try {
          get();
          status.setText("Ready · Saved on this device");
          success.run();
        } catch (Exception failure) {
          var cause = failure.getCause();
          error(cause instanceof Exception typed ? typed : failure);
        }
      }
    }.execute();
  }

  /**
   * Clearing repo.data drops any loaded session before the form is shown, so the window cannot
   * show data from a previous session.
   */
  void login() {
    repo.data = null;
    var root = new JPanel(new GridBagLayout());
    var form = new Form();
    form.addText("Rallanor · Smart Stock Management");
    form.addText("Chhota Vyapari, Badi Soch");
    // The portal address is editable here; both sign-in paths configure the repository from this
    // field, while the legal link below always uses the configured value.
    var trustedPortal = form.text("Account website", CONFIG.getProperty("portalUrl"));
    // The whole Google flow runs inside work on a background thread, so busy stays set, and
    // navigation and closing are refused, until it finishes or times out.
    form.add(button("Continue with Google", () -> work("Waiting for Google sign-in…", () -> {
      repo.configureBase(trustedPortal.getText());
      repo.token = "";
      var start = repo.request("google_start", Repository.object());
      // The start URL is accepted only over https and only for the accounts.google.com host before
      // the browser is opened.
      var url = Net.https(start.getString("url"));
      if (!url.getHost().equals("accounts.google.com")) throw new Exception("Unexpected Google authorization host.");
      Desktop.getDesktop().browse(url);
      // Polls every 2 seconds for up to 180 seconds, about 90 requests, until the response no
      // longer has pending set; its token then completes the login and work's success opens the
      // shell.
      var deadline = System.currentTimeMillis() + 180_000;
      while (System.currentTimeMillis() < deadline) {
        Thread.sleep(2_000);
        var poll = repo.request("google_poll", Repository.object("state", start.getString("state"),
            "poll_secret", start.getString("poll_secret")));
        if (!poll.optBoolean("pending")) {
          repo.loginToken(poll.getString("token"));
          return;
        }
      }
      throw new Exception("Google sign-in timed out. Please retry.");
    }, this::shell)));
    var username = form.text("Supreme username", "");
    var password = new JPasswordField();
    form.field("Password", password);
    form.add(button("Sign in with username", () -> {
      var login = username.getText().trim();
      var secret = new String(password.getPassword());
      // Checked on the event thread before work starts, so empty input is reported by the button's
      // dialog without setting busy.
      if (login.isEmpty() || secret.isEmpty()) throw new Exception("Enter username and password.");
      work("Signing in…", () -> repo.login(trustedPortal.getText(), login, secret), () -> {
        // The password field is cleared only after a successful sign-in; on failure it keeps its
        // text for a retry.
        password.setText("");
        shell();
      });
    }));
    form.add(button("Explore offline demo", () -> {
      // The demo starts directly on the event thread, without work, so it sets no busy state or
      // wait cursor.
      repo.startDemo();
      shell();
    }));
    form.add(button("Privacy / Terms / Refund policy",
        () -> browse(CONFIG.getProperty("portalUrl") + "api/legal/privacy.html")));
    root.add(form.panel);
    frame.setContentPane(root);
    frame.revalidate();
    frame.repaint();
  }

  /**
   * Can run more than once in a session, for example after each sign-in, so navigation is cleared
   * and the sidebar rebuilt each time, while the same content panel is reused.
   */
  void shell() {
    var root = new JPanel(new BorderLayout());
    var sidebar = new JPanel();
    sidebar.setLayout(new BoxLayout(sidebar, BoxLayout.Y_AXIS));
    sidebar.setBorder(BorderFactory.createEmptyBorder(22, 14, 20, 14));
    sidebar.setBackground(Color.WHITE);
    navigation.clear();
    var brand = new JLabel("RALLANOR");
    brand.setFont(brand.getFont().deriveFont(Font.BOLD, 24f));
    brand.setForeground(DesktopTheme.INK);
    sidebar.add(brand);
    sidebar.add(new JLabel(repo.demo ? "Demo workspace" : "Local account workspace"));
    sidebar.add(Box.createVerticalStrut(22));
    // Each name must match a case in show exactly; a name with no case would leave the content
    // area empty.
    for (var name : new String[] { "Dashboard", "Items", "Invoices", "Transactions", "Reports",
        "Customers", "Suppliers", "Categories", "Units", "Variants", "Business",
        "Backup & Restore", "Account", "Settings" }) {
      var nav = button(name, () -> show(name));
      nav.setIcon(new NavIcon(name, 20));
      nav.setIconTextGap(12);
      nav.setAlignmentX(Component.LEFT_ALIGNMENT);
      nav.setMaximumSize(new Dimension(220, 42));
      nav.setBorderPainted(false);
      nav.setMargin(new Insets(8, 12, 8, 12));
      nav.setHorizontalAlignment(SwingConstants.LEFT);
      navigation.put(name, nav);
      sidebar.add(nav);
      sidebar.add(Box.createVerticalStrut(3));
    }
    sidebar.add(Box.createVerticalGlue());
    sidebar.add(new JLabel("Windows " + VERSION));
    var navScroll = new DesktopScrollPane(sidebar);
    navScroll.setBorder(null);
    navScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    navScroll.setPreferredSize(new Dimension(225, 0));
    root.add(navScroll, BorderLayout.WEST);
    content.setBorder(BorderFactory.createEmptyBorder(22, 24, 14, 24));
    root.add(content);
    status.setBorder(BorderFactory.createEmptyBorder(8, 18, 8, 18));
    root.add(status, BorderLayout.SOUTH);
    frame.setContentPane(root);
    // Ctrl+F goes through show, so it honours busy and unsaved changes; Ctrl+N checks busy itself
    // and opens the invoice editor with null, which starts a new invoice.
    frame.getRootPane().registerKeyboardAction(event -> show("Items"),
      KeyStroke.getKeyStroke("control F"), JComponent.WHEN_IN_FOCUSED_WINDOW);
    frame.getRootPane().registerKeyboardAction(event -> {
      if (!busy) invoices.edit(null);
    }, KeyStroke.getKeyStroke("control N"), JComponent.WHEN_IN_FOCUSED_WINDOW);
    show("Dashboard");
    frame.revalidate();
  }

  /**
   * Order matters: busy and unsaved checks come first, then unsaved is reset before the builder
   * runs, so the new screen can install its own supplier.
   */
  void show(String target) {
    if (busy) return;
    if (unsaved.get() && !confirm("Discard unsaved changes?")) return;
    unsaved = () -> false;
    page = target;
    navigation.forEach((name, nav) -> {
      nav.setBackground(name.equals(target) ? DesktopTheme.BLUE : Color.WHITE);
      nav.setForeground(name.equals(target) ? Color.WHITE : DesktopTheme.INK);
      nav.setFont(nav.getFont().deriveFont(name.equals(target) ? Font.BOLD : Font.PLAIN));
    });
    // Each builder adds its components to the emptied content panel; an unknown target leaves it
    // blank.
    content.removeAll();
    switch (target) {
      case "Dashboard" -> stock.dashboard();
      case "Items" -> stock.items();
      case "Invoices" -> invoices.list();
      case "Transactions" -> stock.transactions();
      case "Reports" -> stock.reports();
      case "Customers" -> stock.directory("customers");
      case "Suppliers" -> stock.directory("suppliers");
      case "Categories" -> stock.directory("categories");
      case "Units" -> stock.directory("units");
      case "Variants" -> stock.variants();
      case "Business" -> stock.business();
      case "Backup & Restore" -> drive.screen();
      case "Account" -> accounts.screen();
      case "Settings" -> settings();
    }
    content.revalidate();
    content.repaint();
  }

  /**
   * The title bar goes in the content panel's north slot, leaving the centre for the screen body;
   * actions are right-aligned.
   */
  void heading(String title, JComponent... actions) {
    var top = new JPanel(new BorderLayout());
    var label = new JLabel(title);
    label.setFont(label.getFont().deriveFont(Font.BOLD, 26f));
    top.add(label);
    var buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    for (var action : actions) buttons.add(action);
    top.add(buttons, BorderLayout.EAST);
    content.add(top, BorderLayout.NORTH);
  }

  void settings() {
    heading("Settings & Support");
    var form = new Form();
    form.addText("INR (₹) · Account-separated device storage · Windows x64");
    form.addText("Ctrl+F: items/search · Ctrl+N: new invoice · Click table headers to sort");
    form.add(button("Refresh account / subscription",
        () -> work("Refreshing account…", repo::refresh, () -> show("Settings"))));
    form.add(button("Check for updates", () -> updates.check(true)));
    form.add(button("Open data folder", () -> Desktop.getDesktop().open(repo.home.toFile())));
    form.add(button("Email support",
      () -> Desktop.getDesktop().mail(URI.create("mailto:support@shop.example?subject=Rallanor%20Windows%20"
          + VERSION))));
    form.add(button("About", () -> message("Rallanor Stock Management\nWindows " + VERSION
        + " · x64\nOffline stock and invoices; internet for account, Drive and updates.\nNo automatic device merging.")));
    content.add(form.panel);
  }

  /**
   * Copies the repository's array into a list; getJSONObject throws if an element is not a JSON
   * object.
   */
  List<JSONObject> rows(String collection) {
    List<JSONObject> result = new ArrayList<>();
    var array = repo.list(collection);
    for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
    return result;
  }

  /**
   * Returns "Unassigned" when no row has the id, which includes the id 0 of a blank combo choice.
   */
  String lookup(String collection, int id) {
    var found = FeatureRepository.find(repo.list(collection), id);
    return found == null ? "Unassigned" : found.optString("name");
  }

  /**
   * Locale.ENGLISH groups by thousands with two decimals: 1234567.5 gives "₹ 1,234,567.50".
   */
  static String money(double value) {
    return String.format(Locale.ENGLISH, "₹ %,.2f", value);
  }

  static void browse(String url) throws Exception {
    Desktop.getDesktop().browse(Net.https(url));
  }

  /**
   * Returns null when the dialog is cancelled or the user declines to overwrite an existing file;
   * open mode does no existence check.
   */
  Path choose(boolean save, String suggested) {
    var chooser = new JFileChooser();
    chooser.setSelectedFile(new File(suggested));
    if ((save ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame)) != JFileChooser.APPROVE_OPTION)
      return null;
    var selected = chooser.getSelectedFile().toPath();
    if (save && Files.exists(selected) && !confirm("Replace " + selected.getFileName() + "?")) return null;
    return selected;
  }

  /**
   * Combo entry whose equality and hash use only the id, so setSelectedItem matches entries with
   * the same id whatever their label; toString supplies the visible text.
   */
  static final class Choice {
    final int id;
    final String label;

    Choice(int identifier, String visibleName) {
      id = identifier;
      label = visibleName;
    }

    @Override public String toString() {
      return label;
    }

    @Override public boolean equals(Object other) {
      return other instanceof Choice choice && choice.id == id;
    }

    @Override public int hashCode() {
      return id;
    }
  }

  /**
   * With blankChoice the "Unassigned" entry is added first, so an unmatched selectedId leaves it
   * selected; without it the combo box falls back to the first row added.
   */
  JComboBox<Choice> combo(String collection, int selectedId, boolean blankChoice) {
    var combo = new JComboBox<Choice>();
    if (blankChoice) combo.addItem(new Choice(0, "Unassigned"));
    for (var row : rows(collection)) {
      var choice = new Choice(row.optInt("id"),
          collection.equals("items") ? Variants.displayName(row) : row.optString("name"));
      combo.addItem(choice);
      if (choice.id == selectedId) combo.setSelectedItem(choice);
    }
    return combo;
  }

  /**
   * Returns 0 when nothing is selected, the same id the blank "Unassigned" choice carries.
   */
  static int id(JComboBox<Choice> combo) {
    return combo.getSelectedItem() == null ? 0 : ((Choice) combo.getSelectedItem()).id;
  }

  /**
   * Example: -5 becomes "'-5" inside quotes, and a"b becomes "a""b"; leading whitespace before =,
   * +, @ or - also triggers the apostrophe.
   */
  static String csv(Object value) {
    var text = String.valueOf(value);
    // Prefix values that spreadsheets would otherwise evaluate as formulas.
    if (text.matches("(?s)^[\\s]*[=+@-].*")) text = "'" + text;
    return "\"" + text.replace("\"", "\"\"") + "\"";
  }

  /**
   * Reads through the JTable view rather than the model, so the file follows the current sort
   * order, search filter and column order.
   */
  void exportTable(Table source, String stem) throws Exception {
    var target = choose(true, stem + ".csv");
    if (target == null) return;
    // Starts with a UTF-8 byte-order mark so spreadsheet programs detect the encoding of the rupee
    // sign and other non-ASCII text; rows end with CRLF.
    var csv = new StringBuilder("\uFEFF");
    for (int i = 0; i < source.table.getColumnCount(); i++)
      csv.append(i > 0 ? "," : "").append(csv(source.table.getColumnName(i)));
    csv.append("\r\n");
    for (int row = 0; row < source.table.getRowCount(); row++) {
      for (int column = 0; column < source.table.getColumnCount(); column++)
        csv.append(column > 0 ? "," : "").append(csv(source.table.getValueAt(row, column)));
      csv.append("\r\n");
    }
    Store.write(target, csv.toString());
    status.setText("Exported " + target);
  }

  /**
   * The model rows are added in the same order as source, so a model row index is also an index
   * into source; filter and selected depend on that alignment, so source must not be reordered
   * after construction.
   */
  static final class Table extends JPanel {
    final JTable table;
    final DefaultTableModel model;
    final List<JSONObject> source;
    final JTextField search = new JTextField(25);
    final TableRowSorter<DefaultTableModel> sorter;
    /**
     * Extra condition on the underlying JSON row set by screens; it only takes effect the next
     * time filter runs.
     */
    Predicate<JSONObject> extra = row -> true;

    Table(List<JSONObject> rows, String[] columns, Function<JSONObject, Object[]> rowMapper) {
      super(new BorderLayout(8, 8));
      source = rows;
      model = new DefaultTableModel(columns, 0) {
        @Override public boolean isCellEditable(int row, int column) {
          return false;
        }
        @Override public Class<?> getColumnClass(int column) {
          // The column type is taken from the first row's value so the sorter can compare numbers
          // numerically; an empty table or a null first value falls back to Object.
          return getRowCount() > 0 && getValueAt(0, column) != null ? getValueAt(0, column).getClass() : Object.class;
        }
      };
      for (var row : rows) model.addRow(rowMapper.apply(row));
      table = new JTable(model);
      table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      table.setRowHeight(38);
      table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
      // Item, Name, Note and Address columns get 230 pixels, Date 165, all others 115; auto-resize
      // is off, so wide tables scroll sideways.
      for (int i = 0; i < columns.length; i++) table.getColumnModel().getColumn(i)
          .setPreferredWidth(columns[i].contains("Item") || columns[i].equals("Name") ||
              columns[i].equals("Note") || columns[i].equals("Address") ? 230
                  : columns[i].equals("Date") ? 165 : 115);
      table.setFillsViewportHeight(true);
      sorter = new TableRowSorter<>(model);
      table.setRowSorter(sorter);
      var top = new JPanel(new BorderLayout(8, 8));
      top.add(new JLabel("Search"), BorderLayout.WEST);
      top.add(search);
      add(top, BorderLayout.NORTH);
      var scroll = new DesktopScrollPane(table);
      scroll.setColumnHeaderView(table.getTableHeader());
      add(scroll);
      search.getDocument().addDocumentListener(new DocumentListener() {
        @Override public void insertUpdate(DocumentEvent event) {
          filter();
        }
        @Override public void removeUpdate(DocumentEvent event) {
          filter();
        }
        @Override public void changedUpdate(DocumentEvent event) {
          filter();
        }
      });
    }

    /**
     * Case-insensitive substring match over every column's string form; an empty search matches
     * every row that passes extra.
     */
    void filter() {
      var needle = search.getText().toLowerCase(Locale.ROOT);
      sorter.setRowFilter(new RowFilter<DefaultTableModel, Integer>() {
        @Override public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
          // The entry identifier is the model index, which maps straight into source.
          if (!extra.test(source.get(entry.getIdentifier()))) return false;
          for (int i = 0; i < entry.getValueCount(); i++)
            if (entry.getStringValue(i).toLowerCase(Locale.ROOT).contains(needle)) return true;
          return false;
        }
      });
    }

    JSONObject selected() {
      var row = table.getSelectedRow();
      if (row < 0) throw new IllegalArgumentException("Select a row first.");
      // Converts the view row to the model row, so the right JSON row is returned after sorting or
      // filtering.
      return source.get(table.convertRowIndexToModel(row));
    }

    void open(Consumer<JSONObject> action) {
      table.addMouseListener(new MouseAdapter() {
        @Override public void mouseClicked(MouseEvent event) {
          if (event.getClickCount() == 2 && table.getSelectedRow() >= 0) action.accept(selected());
        }
      });
      // Enter is rebound from the table's default move-to-next-row action to opening the selected
      // row, the same as a double-click.
      table.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "open");
      table.getActionMap().put("open", new AbstractAction() {
        @Override public void actionPerformed(ActionEvent event) {
          if (table.getSelectedRow() >= 0) action.accept(selected());
        }
      });
    }
  }

  /**
   * Each call to field or add takes the next grid row; state collects readers for text fields
   * (including password fields, which are text fields), combo boxes and checkboxes for change
   * detection.
   */
  static final class Form {
    final JPanel panel = new JPanel(new GridBagLayout());
    int row;
    final List<Supplier<String>> state = new ArrayList<>();

    void field(String caption, JComponent component) {
      var constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = row++;
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.insets = new Insets(6, 6, 6, 14);
      var label = new JLabel(caption);
      label.setLabelFor(component);
      panel.add(label, constraints);
      constraints.gridx = 1;
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      panel.add(component, constraints);
      if (component instanceof JTextField text) state.add(text::getText);
      if (component instanceof JComboBox<?> combo) state.add(() -> String.valueOf(combo.getSelectedItem()));
      if (component instanceof JCheckBox checkbox) state.add(() -> String.valueOf(checkbox.isSelected()));
    }

    JTextField text(String caption, String value) {
      var field = new JTextField(value, 26);
      field(caption, field);
      return field;
    }

    JComboBox<String> select(String caption, String value, String... values) {
      var combo = new JComboBox<>(values);
      combo.setSelectedItem(value);
      field(caption, combo);
      return combo;
    }

    JCheckBox check(String caption, boolean value) {
      var checkbox = new JCheckBox(caption, value);
      field("", checkbox);
      return checkbox;
    }

    void add(JComponent component) {
      var constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = row++;
      constraints.gridwidth = 2;
      constraints.weightx = 1;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.insets = new Insets(8, 6, 8, 6);
      panel.add(component, constraints);
    }

    void addText(String text) {
      var area = new JTextArea(text);
      area.setEditable(false);
      area.setOpaque(false);
      area.setLineWrap(true);
      area.setWrapStyleWord(true);
      area.setColumns(35);
      add(area);
    }

    String snapshot() {
      // Joins the values with NUL separators starting from an empty string, so "a","b" gives
      // "\0a\0b", which stays different from "ab","" even though the plain concatenations match.
      return state.stream().map(Supplier::get).reduce("", (left, right) -> left + "\0" + right);
    }

    /**
     * Opens a modal dialog that blocks until disposed; all fields must be added before the call,
     * because the starting snapshot is taken here.
     */
    void dialog(DesktopApp app, String title, Job save) {
      var dialog = new JDialog(app.frame, title, true);
      dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      var content = new JPanel(new BorderLayout(8, 8));
      content.setBorder(BorderFactory.createEmptyBorder(14, 14, 14, 14));
      content.add(new DesktopScrollPane(panel));
      var before = snapshot();
      Runnable close = () -> {
        if (before.equals(snapshot()) || app.confirm("Discard unsaved changes?")) dialog.dispose();
      };
      var buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      buttons.add(DesktopApp.button("Cancel", close::run));
      // If save throws, the button's error dialog appears and this dialog stays open with the
      // edits; on success the current page is rebuilt.
      var ok = DesktopApp.button("Save", () -> {
        save.run();
        dialog.dispose();
        app.show(app.page);
      });
      ok.setBackground(DesktopTheme.BLUE);
      ok.setForeground(Color.WHITE);
      buttons.add(ok);
      content.add(buttons, BorderLayout.SOUTH);
      dialog.setContentPane(content);
      dialog.getRootPane().setDefaultButton(ok);
      dialog.getRootPane().registerKeyboardAction(event -> close.run(), KeyStroke.getKeyStroke("ESCAPE"),
          JComponent.WHEN_IN_FOCUSED_WINDOW);
      dialog.addWindowListener(new WindowAdapter() {
        @Override public void windowClosing(WindowEvent event) {
          close.run();
        }
      });
      dialog.pack();
      // Width is clamped between 560 and 820 and height capped at 760: a packed 400 by 900 dialog
      // becomes 560 by 760.
      dialog.setSize(Math.min(820, Math.max(560, dialog.getWidth())),
          Math.min(760, dialog.getHeight()));
      dialog.setLocationRelativeTo(app.frame);
      dialog.setVisible(true);
    }
  }

  /**
   * Set only by main; the desktop path keeps them for the process lifetime, the backup path
   * releases them in its finally block.
   */
  static FileChannel lockChannel;
  static FileLock lock;
}
