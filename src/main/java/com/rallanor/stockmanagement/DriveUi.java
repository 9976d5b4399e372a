/*
 * Backs up and restores a workspace, through the app-data folder of Google Drive or through a
 * local file, and schedules an unattended backup task. Every path shares one document shape, built
 * by document and checked by restore. Every path also shares one settings object under
 * drive_backup, read by prefs and written by save. backup gets a token from the portal, uploads
 * one multipart request and then records the status and time; both tick and the Back up button
 * call it. schedule registers a Windows task that starts the launcher with --backup-only. Network
 * steps run through app.work, which hands results to a follow-up callback through holder objects.
 */
package com.rallanor.stockmanagement;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backup & Restore. Backups go from this device straight to the app-data folder of the user's
 * Google Drive, with an access token the account portal hands out; the portal never sees them.
 */
final class DriveUi {
  final DesktopApp app;

  DriveUi(DesktopApp application) {
    app = application;
  }

  /** A copy of the open workspace's backup settings: enabled, status and last_backup. */
  static JSONObject prefs(Repository repo) {
    // The stored object is copied by a round trip through its text, so callers may change the
    // result freely; nothing is kept until save is called.
    JSONObject stored = repo.data.optJSONObject("drive_backup");
    return stored == null ? new JSONObject() : new JSONObject(stored.toString());
  }

  static void save(Repository repo, JSONObject prefs) throws Exception {
    // Replaces the whole drive_backup object and writes the workspace at once, so callers first
    // take a fresh prefs copy and change that.
    repo.data.put("drive_backup", prefs);
    repo.persist();
  }

  /** The backup document; Updates writes it too before an update, so either kind of file restores. */
  static JSONObject document(Repository repo) throws Exception {
    // The format tag and account key are what restore checks before anything is replaced.
    return Repository.object("format", "rallanor-device-v1", "account_key", repo.accountKey, "data", repo.businessBackup());
  }

  static void restore(Repository repo, JSONObject document) throws Exception {
    // Format is checked before the account key, and both before restoreBusiness, so a foreign or
    // wrong file fails without touching the records.
    if (!"rallanor-device-v1".equals(document.optString("format"))) throw new IOException("This is not a Rallanor backup.");
    if (!repo.accountKey.equals(document.optString("account_key"))) throw new IOException("This backup belongs to another account.");
    repo.restoreBusiness(document.getJSONObject("data"));
  }

  static String token(Repository repo) throws Exception {
    if (repo.demo) throw new IOException("Sign in to use Google Drive backups; the demo workspace stays on this device.");
    // A demo workspace fails here before any network call; a signed-in one asks the portal for
    // drive_token and takes its access_token.
    return repo.request("drive_token", Repository.object()).getString("access_token");
  }

  static String driveUrl(String path) {
    return DesktopApp.CONFIG.getProperty("driveUrl") + path;
  }

  static void backup(Repository repo, String kind) throws Exception {
    // A random boundary keeps the part separators from colliding with the JSON text of the backup.
    String token = token(repo), boundary = "rallanor-" + UUID.randomUUID();
    // The file name keeps only the digits of the current time, giving a timestamped name inside
    // appDataFolder.
    JSONObject metadata = Repository.object("name", "rallanor-backup-" + Repository.now().replaceAll("[^0-9]", "") + ".json",
        "parents", new JSONArray().put("appDataFolder"));
    // multipart/related body: first the file metadata, then the backup document, each part opened
    // by --boundary and the whole closed by --boundary--.
    String body = "--" + boundary + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + metadata + "\r\n--" + boundary
        + "\r\nContent-Type: application/json\r\n\r\n" + document(repo) + "\r\n--" + boundary + "--\r\n";
    var request = HttpRequest.newBuilder(Net.https(driveUrl("upload/drive/v3/files?uploadType=multipart")))
        .timeout(Duration.ofMinutes(5)).header("Authorization", "Bearer " + token)
        .header("Content-Type", "multipart/related; boundary=" + boundary)
        .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
    // The response body is consumed through Net.limited with 1048576 as its limit before the
    // status is looked at.
    var response = Net.CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
    Net.limited(response.body(), 1048576);
    // Integer division groups status codes: 200 or 201 give 2 and pass, while 401 gives 4 and
    // throws, leaving the earlier status and last_backup in place.
    if (response.statusCode() / 100 != 2) throw new IOException("Google Drive returned HTTP " + response.statusCode());
    JSONObject prefs = prefs(repo);
    prefs.put("status", "Last backup " + Repository.now() + " (" + kind + ")");
    prefs.put("last_backup", System.currentTimeMillis());
    save(repo, prefs);
  }

  /** The backup files in the Drive app-data folder, newest first. */
  static List<JSONObject> backups(String token) throws Exception {
    JSONArray files = new JSONObject(Net.request(driveUrl("drive/v3/files?spaces=appDataFolder&fields=files(id,name,createdTime)"), token, null))
        .getJSONArray("files");
    List<JSONObject> result = new ArrayList<>();
    for (int i = 0; i < files.length(); i++) result.add(files.getJSONObject(i));
    // createdTime is compared as text, which orders timestamps written in one format; reversing
    // puts the newest first, which becomes the dialog's default choice.
    result.sort(Comparator.comparing((JSONObject file) -> file.optString("createdTime")).reversed());
    return result;
  }

  /** Creates or deletes the scheduled --backup-only task; only a packaged launcher can be scheduled. */
  static void schedule(boolean enabled, String frequency) throws Exception {
    String launcher = System.getProperty("jpackage.app-path", ""), dataDirectory = System.getProperty("rallanor.dataDir");
    // Without a jpackage launcher path, nothing is scheduled and no error is raised.
    if (launcher.isEmpty()) return;
    // The task name carries the hex hash of the home folder, so each user profile has its own
    // task, and /F lets a new schedule overwrite the old one.
    String name = "Rallanor Backup " + Integer.toHexString(System.getProperty("user.home").hashCode());
    String command = "\"" + launcher + "\" --backup-only" + (dataDirectory == null ? "" : " --data-dir \"" + dataDirectory + "\"");
    var process = new ProcessBuilder(enabled
        ? List.of("schtasks.exe", "/Create", "/F", "/TN", name, "/SC", "weekly".equals(frequency) ? "WEEKLY" : "DAILY", "/TR", command)
        : List.of("schtasks.exe", "/Delete", "/TN", name, "/F")).redirectErrorStream(true).start();
    // Output is read before waitFor so the process cannot stall on a full pipe; the text becomes
    // part of the error message.
    String output = new String(Net.limited(process.getInputStream(), 65536), StandardCharsets.UTF_8).trim();
    // Deleting a task that is already gone is not a failure.
    if (process.waitFor() != 0 && enabled) throw new IOException("The backup task could not be scheduled. " + output);
  }

  void screen() {
    JSONObject prefs = prefs(app.repo);
    String frequency = app.repo.data.optString("backup_frequency", "daily");
    app.heading("Backup & Restore");
    DesktopApp.Form form = new DesktopApp.Form();
    form.addText("Status: " + prefs.optString("status", "No backup yet."));
    form.addText("Backups go from this device to your Google Drive app folder. Backup files stay wherever you save them.");
    form.add(DesktopApp.button("Back up now", () -> app.work("Backing up to Google Drive…",
        () -> backup(app.repo, "Manual"), () -> app.show("Backup & Restore"))));
    form.add(DesktopApp.button("Restore from Drive", () -> {
      // One-element holders let the background step pass the token and file list to the callback,
      // and the same token is reused for the download.
      String[] token = { null };
      List<List<JSONObject>> found = new ArrayList<>();
      app.work("Listing Drive backups…", () -> found.add(backups(token[0] = token(app.repo))), () -> {
        List<JSONObject> files = found.get(0);
        if (files.isEmpty()) {
          app.message("No backups on Google Drive yet.");
          return;
        }
        String[] names = files.stream().map(file -> file.optString("name")).toArray(String[]::new);
        Object picked = JOptionPane.showInputDialog(app.frame, "Choose a backup", "Restore from Drive", JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
        if (picked == null || !app.confirm("Replace this workspace's records with " + picked + "?")) return;
        // The picked name is mapped back to its file by its position in names, which follows the
        // order of files.
        String id = files.get(List.of(names).indexOf(picked)).getString("id");
        app.work("Restoring from Google Drive…", () -> restore(app.repo,
            new JSONObject(Net.request(driveUrl("drive/v3/files/" + id + "?alt=media"), token[0], null))), () -> {
              app.message("Backup restored.");
              app.show("Backup & Restore");
            });
      });
    }));
    form.add(DesktopApp.button("Save backup file", () -> {
      // The suggested name uses the first ten characters of Repository.now().
      var path = app.choose(true, "rallanor-backup-" + Repository.now().substring(0, 10) + ".json");
      if (path != null) Store.write(path, document(app.repo).toString(2));
    }));
    form.add(DesktopApp.button("Restore backup file", () -> {
      var path = app.choose(false, "rallanor-backup.json");
      if (path == null || !app.confirm("Replace this workspace's records with " + path.getFileName() + "?")) return;
      restore(app.repo, new JSONObject(Files.readString(path)));
      app.message("Backup restored.");
      app.show("Backup & Restore");
    }));
    JCheckBox automatic = form.check("Automatic backups (" + frequency + ")", prefs.optBoolean("enabled"));
    automatic.addActionListener(event -> {
      try {
        // The task is changed first and the setting saved only after that; on any failure the box
        // is flipped back to its previous state.
        schedule(automatic.isSelected(), frequency);
        JSONObject changed = prefs(app.repo);
        changed.put("enabled", automatic.isSelected());
        save(app.repo, changed);
      } catch (Exception failure) {
        automatic.setSelected(!automatic.isSelected());
        app.error(failure);
      }
    });
    app.content.add(form.panel);
  }

  /** Runs every minute; a due automatic backup that fails is left in the status, not shown. */
  void tick() {
    // Like Updates.present, wait while the user is busy, editing or in a modal dialog.
    for (java.awt.Window w : app.frame.getOwnedWindows()) if (w.isVisible() && w instanceof java.awt.Dialog d && d.isModal()) return;
    // No backup starts while another job runs, while edits are unsaved or while no workspace is
    // open.
    if (app.busy || app.unsaved.get() || app.repo.data == null) return;
    JSONObject current = prefs(app.repo);
    // Weekly means 7 × 86,400,000 = 604,800,000 ms; any other value, including a missing one,
    // counts as daily.
    long period = "weekly".equals(app.repo.data.optString("backup_frequency")) ? 7 * 86_400_000L : 86_400_000L;
    // A workspace that never backed up has last_backup 0, so the first tick after enabling backs
    // up at once.
    if (!current.optBoolean("enabled") || System.currentTimeMillis() - current.optLong("last_backup") < period) return;
    app.work("Automatic backup…", () -> {
      try {
        backup(app.repo, "Automatic");
      } catch (Exception failure) {
        // A failure goes into the status instead of a dialog; last_backup stays unchanged, so the
        // next tick tries again.
        JSONObject prefs = prefs(app.repo);
        prefs.put("status", "Backup pending: " + failure.getMessage());
        save(app.repo, prefs);
      }
    }, () -> {
      // Only the Backup & Restore page is rebuilt to show the new status; any other page is left
      // as it is.
      if (app.page.equals("Backup & Restore")) app.show(app.page);
    });
  }
}
