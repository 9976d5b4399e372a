/*
 * Checks Ed25519-signed release metadata, decides whether and when to offer the release, and
 * installs it through a detached PowerShell script. check fetches the signed envelope in the
 * background, verifies it, rejects a version older than the cached signed copy, and falls back to
 * that cached copy when any step fails. present waits until the app is idle. offer then asks the
 * user, downloads and hash-checks the installer, saves a data backup and starts install, after
 * which the JVM exits so the script can continue. When the running version is below the release's
 * minimum supported version, the offer is mandatory and declining it exits the app.
 */
package com.rallanor.stockmanagement;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.json.JSONObject;

final class Updates {
    /**
     * Supplies the main frame, the busy and unsaved flags, the repository home directory, and the
     * message and error dialogs used below.
     */
    final DesktopApp app;
    /**
     * True from the start of a check until its done() runs, so a second call to check in that span
     * returns at once.
     */
    boolean checking;

    Updates(DesktopApp a) { app = a; }

    /**
     * Compares dotted three-part versions numerically, part by part, so compare("2.10.0", "2.9.5")
     * is positive because 10 > 9 in the second part. Each part has at most six digits, which keeps
     * Integer.parseInt in range; any other form throws.
     */
    static int compare(String left, String right) {
        if (!left.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")
                || !right.matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")) {
            throw new IllegalArgumentException("Invalid release version.");
        }
        String[] a = left.split("\\.");
        String[] b = right.split("\\.");
        for (int i = 0; i < 3; i++) {
            int result = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
            if (result != 0) return result;
        }
        return 0;
    }

    /**
     * Checks the signature over the exact decoded payload bytes before the payload is parsed, so
     * every field below comes from signed data. keyBytes must be an X.509-encoded Ed25519 public
     * key. With enforceFreshness false, the structural checks still apply but expired or
     * future-dated metadata is accepted.
     */
    static JSONObject verify(String body, byte[] keyBytes, boolean enforceFreshness) throws Exception {
        JSONObject signed = new JSONObject(body);
        byte[] payload = Base64.getDecoder().decode(signed.getString("payload"));
        byte[] signature = Base64.getDecoder().decode(signed.getString("signature"));
        // The limit of 131072 bytes applies to the decoded payload and is checked before any
        // signature work.
        if (payload.length > 131072) throw new Exception("Update metadata too large.");
        Signature verifier = Signature.getInstance("Ed25519");
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(keyBytes)));
        verifier.update(payload);
        if (!verifier.verify(signature))
            throw new Exception("Update signature is invalid. Nothing was installed.");
        JSONObject metadata = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (!metadata.getString("product").equals("rallanor-windows-x64"))
            throw new Exception("Wrong update product.");
        // Validates the format of both version strings.
        compare(metadata.getString("version"), metadata.getString("minimumSupportedVersion"));
        // The minimum may equal the version but not exceed it, so version 2.4.1 with minimum 2.5.0
        // is rejected.
        if (compare(metadata.getString("minimumSupportedVersion"), metadata.getString("version")) > 0)
            throw new Exception("Invalid minimum version.");
        Net.https(metadata.getString("downloadUrl"));
        // The hash must be lowercase hex, the form download compares against, and size must lie
        // between 1 byte and 350 MiB (367,001,600 bytes).
        if (!metadata.getString("sha256").matches("[a-f0-9]{64}")
                || metadata.getLong("size") <= 0 || metadata.getLong("size") > 350L * 1024 * 1024)
            throw new Exception("Invalid installer metadata.");
        Instant release = Instant.parse(metadata.getString("releaseDate"));
        Instant expires = Instant.parse(metadata.getString("expiresAt"));
        // Both fields must parse as ISO-8601 instants, and an expiry equal to the release time
        // counts as invalid.
        if (!expires.isAfter(release)) throw new Exception("Invalid release expiry.");
        // Fresh means not yet expired and dated no more than 86,400 seconds ahead of the local
        // clock, so a release date up to one day in the future still passes.
        if (enforceFreshness && (expires.isBefore(Instant.now())
                || release.isAfter(Instant.now().plusSeconds(86_400))))
            throw new Exception("Update metadata is expired or dated in the future.");
        return metadata;
    }

    /**
     * Reads the public key from the classpath on each call; if the resource is absent,
     * verification fails with an exception.
     */
    static byte[] key() throws Exception {
        try (InputStream input = Updates.class.getResourceAsStream("/update-public.der")) {
            if (input == null) throw new Exception("Update verification key is missing.");
            return input.readAllBytes();
        }
    }

    /**
     * Shows the offer only when no background work runs, nothing is unsaved and no modal dialog
     * owned by the main frame is visible; otherwise it checks again one second later.
     */
    void present(JSONObject release) {
        boolean modal = false;
        for (Window w : app.frame.getOwnedWindows()) if (w.isVisible() && w instanceof Dialog d && d.isModal()) modal = true;
        if (app.busy || app.unsaved.get() || modal) {
            // Try again later, once the app is idle and no modal dialog is open.
            Timer t = new Timer(1000, event -> {
                ((Timer) event.getSource()).stop();
                // The displayable test ends the polling once the main frame has been disposed.
                if (app.frame.isDisplayable()) present(release); });
            t.setRepeats(false);
            t.start();
            return;
        }
        offer(release);
    }

    /**
     * Fetches and verifies metadata off the event thread, then reports in done(). With interactive
     * false, failures and up-to-date results stay silent, and only a newer release is presented.
     */
    void check(boolean interactive) {
        if (checking || app.busy) return;
        checking = true;
        new SwingWorker<JSONObject, Void>() {
            Exception failure;
            @Override protected JSONObject doInBackground() {
                try {
                    var request = HttpRequest.newBuilder(Net.https(DesktopApp.CONFIG.getProperty("updateUrl")))
                            .timeout(Duration.ofSeconds(20)).GET().build();
                    var response = Net.CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
                    // The body is read, capped at 256 KiB, before the status code is examined.
                    byte[] raw = Net.limited(response.body(), 256 * 1024);
                    if (response.statusCode() != 200)
                        throw new Exception("Update server returned HTTP " + response.statusCode());
                    String body = new String(raw, StandardCharsets.UTF_8);
                    JSONObject metadata = verify(body, key(), true);
                    Path cache = app.repo.home.resolve("last-update.json");
                    // Metadata older than the cached signed copy is rejected. An equal version is
                    // accepted. The cache is rewritten only after both checks pass; a cached copy
                    // that no longer verifies is replaced.
                    if (Files.exists(cache)) {
                        JSONObject old;
                        // The cached copy is verified without freshness, so an expired cache still
                        // sets the lowest acceptable version.
                        try { old = verify(Files.readString(cache), key(), false); } catch (Exception unverified) { old = null; }
                        if (old != null && compare(metadata.getString("version"), old.getString("version")) < 0)
                            throw new Exception("Older update metadata was rejected.");
                    }
                    // The whole signed envelope is stored rather than the parsed metadata, so
                    // every later read verifies the signature again.
                    Store.write(cache, body);
                    return metadata;
                } catch (Exception ex) {
                    // Keeps the cause for the message in done(); a result from the cached fallback
                    // is still reported together with this failure.
                    failure = ex;
                    try {
                        // Fall back to the cached signed metadata, without the freshness check.
                        Path cache = app.repo.home.resolve("last-update.json");
                        return Files.exists(cache) ? verify(Files.readString(cache), key(), false) : null;
                    } catch (Exception ignored) { return null; }
                }
            }
            @Override protected void done() {
                checking = false;
                try {
                    JSONObject release = get();
                    if (release == null) {
                        if (interactive) app.message("Update check unavailable. You can continue offline.\n"
                                + (failure == null ? "" : failure.getMessage()));
                        return;
                    }
                    // A cached release returned by the fallback is still presented when it is
                    // newer than the running version.
                    if (compare(release.getString("version"), DesktopApp.VERSION) > 0) present(release);
                    else if (interactive) app.message(failure == null
                            ? "You are using the latest published version (" + DesktopApp.VERSION + ")."
                            : "Update check unavailable; cached release is " + release.getString("version"));
                } catch (Exception ex) { app.error(ex); }
            }
        }.execute();
    }

    void offer(JSONObject release) {
        // Mandatory when the running version is below the minimum supported one, for example
        // running 2.3.0 with a minimum of 2.4.0.
        boolean mandatory = compare(DesktopApp.VERSION, release.getString("minimumSupportedVersion")) < 0;
        String[] choices = mandatory
                ? new String[]{"Download & update", "Exit"}
                : new String[]{"Download & update", "Later"};
        JTextArea notes = new JTextArea(
                "Current version: " + DesktopApp.VERSION + "\nLatest version: "
                        + release.getString("version") + "\nRelease date: " + release.getString("releaseDate")
                        + "\n\n" + release.optString("releaseNotes")
                        + (mandatory ? "\n\nThis update is required by the publisher." : ""), 14, 60);
        notes.setLineWrap(true);
        notes.setWrapStyleWord(true);
        notes.setEditable(false);
        int result = JOptionPane.showOptionDialog(
                app.frame, new DesktopScrollPane(notes), "Update available", JOptionPane.DEFAULT_OPTION,
                JOptionPane.INFORMATION_MESSAGE, null, choices, choices[0]);
        // Any answer other than the first button counts as declining, including closing the
        // dialog, which returns CLOSED_OPTION (-1).
        if (result != 0) {
            if (mandatory) System.exit(0);
            return;
        }
        // The jpackage launcher sets this property to the application executable; when it is
        // absent, there is no packaged executable to update in place.
        String appPath = System.getProperty("jpackage.app-path", "");
        if (appPath.isEmpty()) {
            app.message("Install the packaged Windows application to apply automatic updates.");
            if (mandatory) System.exit(0);
            return;
        }
        // Modal progress dialog; Retry and Exit/Continue become available only after a failure.
        JDialog progress = new JDialog(app.frame, "Installing verified update", true);
        // Closing is handled by the window listener below, which acts only while the cancel button
        // is enabled, that is, after a failure.
        progress.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        JPanel content = new JPanel(new BorderLayout(12, 12));
        content.setBorder(BorderFactory.createEmptyBorder(22, 22, 22, 22));
        JLabel status = new JLabel("Downloading and verifying update…");
        content.add(status);
        JPanel actions = new JPanel();
        JButton retry = new JButton("Retry"), cancel = new JButton(mandatory ? "Exit" : "Continue current version");
        retry.setEnabled(false);
        cancel.setEnabled(false);
        actions.add(retry);
        actions.add(cancel);
        content.add(actions, BorderLayout.SOUTH);
        progress.setContentPane(content);
        progress.setSize(640, 170);
        progress.setLocationRelativeTo(app.frame);

        // Starts one download and install attempt; Retry runs it again, and both buttons stay
        // disabled while the attempt is in progress.
        Runnable run = () -> {
            retry.setEnabled(false);
            cancel.setEnabled(false);
            status.setText("Downloading and verifying update…");
            new SwingWorker<Void, Void>() {
                @Override protected Void doInBackground() throws Exception {
                    Path installer = download(release, app.repo.home.resolve("updates"));
                    // Before installing, the current data document is saved under a name that
                    // holds the running version and the current millisecond time, so each attempt
                    // keeps its own backup.
                    if (app.repo.data != null)
                        Store.write(app.repo.home.resolve("pre-update-" + DesktopApp.VERSION + "-"
                                        + System.currentTimeMillis() + ".json"),
                                DriveUi.document(app.repo).toString());
                    // install only starts the detached script; the script waits for this process
                    // to exit before it runs the installer.
                    install(installer, Path.of(appPath), release.getString("sha256"),
                            app.repo.home.resolve("update-result.txt"));
                    return null;
                }
                @Override protected void done() {
                    // On success the JVM exits at once, which ends the modal dialog and lets the
                    // waiting script continue.
                    try { get(); System.exit(0); }
                    catch (Exception ex) {
                        status.setText("Update failed. Your data is preserved. Retry or "
                                + (mandatory ? "exit." : "continue."));
                        retry.setEnabled(true);
                        cancel.setEnabled(true);
                        // get() wraps background failures in an ExecutionException, so its cause
                        // is reported when that cause is an Exception.
                        app.error(ex.getCause() instanceof Exception realCause ? realCause : ex);
                    }
                }
            }.execute();
        };
        retry.addActionListener(event -> run.run());
        cancel.addActionListener(event -> {
            if (mandatory) System.exit(0);
            else progress.dispose();
        });
        progress.addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent event) {
                if (cancel.isEnabled()) {
                    if (mandatory) System.exit(0);
                    else progress.dispose();
                }
            }
        });
        // The worker starts before setVisible, because setVisible on a modal dialog blocks until
        // the dialog is disposed or the process exits.
        run.run();
        progress.setVisible(true);
    }

    /**
     * Streams the installer to a .partial file, stopping as soon as it grows past the signed size.
     * It then requires the exact size and hash. For version 2.4.1 the result is named
     * Rallanor-2.4.1- followed by the first 16 hex digits of the hash and .exe.
     */
    static Path download(JSONObject metadata, Path directory) throws Exception {
        Files.createDirectories(directory);
        Path temporary = Files.createTempFile(directory, "update-", ".partial");
        try {
            var request = HttpRequest.newBuilder(Net.https(metadata.getString("downloadUrl")))
                    .timeout(Duration.ofMinutes(15)).GET().build();
            var response = Net.CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                response.body().close();
                throw new Exception("Update download failed (HTTP " + response.statusCode() + ").");
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(temporary)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    // The running total is checked before the chunk is hashed or written, so the
                    // partial file never holds more bytes than the signed size.
                    if (total > metadata.getLong("size"))
                        throw new Exception("Update download exceeds signed size.");
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
            }
            // HexFormat produces lowercase hex, the same form verify requires for sha256, so a
            // plain equals comparison is enough.
            if (total != metadata.getLong("size")
                    || !HexFormat.of().formatHex(digest.digest()).equals(metadata.getString("sha256")))
                throw new Exception("Update integrity check failed. Nothing was installed.");
            Path verified = directory.resolve("Rallanor-" + metadata.getString("version") + "-"
                    + metadata.getString("sha256").substring(0, 16) + ".exe");
            Files.move(
                    temporary,
                    verified,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return verified;
        } finally {
            // After a successful move there is nothing to delete; this removes the partial file
            // when any step failed.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Quotes a value as a PowerShell single-quoted literal and doubles embedded quotes, so
     * C:\It's\a.exe becomes 'C:\It''s\a.exe'.
     */
    static String ps(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * The script is passed as Base64 of its UTF-16LE bytes through -EncodedCommand, and this
     * method returns as soon as the process starts. The script waits up to 120,000 ms for this
     * PID, and an ArgumentException from GetProcessById, meaning the process is already gone, is
     * ignored. The result file receives either the installer's exit code or the exception message.
     * The app is relaunched whenever its executable exists, even after a failure.
     */
    static void install(Path installer, Path app, String expectedSha, Path result) throws Exception {
        long pid = ProcessHandle.current().pid();
        String dataDirectory = System.getProperty("rallanor.dataDir");
        String relaunchArguments = dataDirectory == null ? "" : "--data-dir \"" + dataDirectory + "\"";
        // The installer is pointed at the folder that holds the running executable.
        String installerArguments = "/VERYSILENT /SUPPRESSMSGBOXES /NORESTART /UPDATE=1 /DIR=\""
                + app.getParent() + "\"";
        // Waits for this process to exit, re-checks the installer hash, runs it, records the outcome
        // and relaunches the application.
        String script = "$ErrorActionPreference='Stop'; try { $parent=[Diagnostics.Process]::GetProcessById(" + pid
                + "); $closed=$parent.WaitForExit(120000); if(!$closed){throw 'Application did not close'} } catch [ArgumentException] {} ; try { $stream=[IO.File]::OpenRead("
                + ps(installer.toString())
                + "); try {$sha=[Security.Cryptography.SHA256]::Create(); $actual=([BitConverter]::ToString($sha.ComputeHash($stream))).Replace('-','').ToLowerInvariant()} finally {$stream.Dispose(); if($sha){$sha.Dispose()}}; if($actual -ne "
                + ps(expectedSha)
                + "){throw 'Installer integrity changed'}; $start=[Diagnostics.ProcessStartInfo]::new(); $start.FileName="
                + ps(installer.toString()) + "; $start.Arguments=" + ps(installerArguments)
                + "; $start.UseShellExecute=$false; $start.CreateNoWindow=$true; $process=[Diagnostics.Process]::Start($start); $process.WaitForExit(); [IO.File]::WriteAllText("
                + ps(result.toString())
                + ",'Installer exit code: '+$process.ExitCode); } catch { [IO.File]::WriteAllText("
                + ps(result.toString()) + ",$_.Exception.Message) }; if([IO.File]::Exists(" + ps(app.toString())
                + ")){ $restart=[Diagnostics.ProcessStartInfo]::new(); $restart.FileName=" + ps(app.toString())
                + "; $restart.Arguments=" + ps(relaunchArguments)
                + "; $restart.UseShellExecute=$true; $restart.WindowStyle=[Diagnostics.ProcessWindowStyle]::Normal; [void][Diagnostics.Process]::Start($restart) }";
        // Run the script in a separate hidden PowerShell process that outlives this JVM.
        String encoded = Base64.getEncoder()
                .encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        // The PowerShell path is built from the SystemRoot environment variable; the started
        // process is neither awaited nor read from.
        new ProcessBuilder(
                Path.of(System.getenv("SystemRoot"), "System32", "WindowsPowerShell", "v1.0",
                        "powershell.exe").toString(),
                "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
                "-EncodedCommand", encoded).start();
    }
}
