/*
 * Tests that Drive backup settings are kept per workspace, and that restore refuses wrong
 * documents without changing records. No request is sent, because the demo backup fails before
 * reaching the network.
 */
package com.rallanor.stockmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Backup settings per workspace, and the checks a restore makes. */
class DriveTest {
  @TempDir Path home;

  @Test void backupSettingsBelongToEachWorkspace() throws Exception {
    var demo = new Repository(home);
    demo.startDemo();
    // Enabling backups in the demo must not carry over to the account workspace opened in the same
    // folder.
    DriveUi.save(demo, DriveUi.prefs(demo).put("enabled", true));
    var account = new Repository(home);
    account.remember = false;
    account.openAccount(AccountTest.account(AccountTest.KEY));
    assertFalse(DriveUi.prefs(account).optBoolean("enabled"));
    var reopened = new Repository(home);
    reopened.startDemo();
    // A new repository reopening the demo sees the saved setting, which shows that save persisted
    // it.
    assertTrue(DriveUi.prefs(reopened).getBoolean("enabled"));
    // A copy: changing it without save changes nothing.
    DriveUi.prefs(reopened).put("enabled", false);
    assertTrue(DriveUi.prefs(reopened).getBoolean("enabled"));
  }

  @Test void demoBackupToDriveAsksToSignIn() throws Exception {
    var demo = new Repository(home);
    demo.startDemo();
    var refused = assertThrows(IOException.class, () -> DriveUi.backup(demo, "Manual"));
    assertTrue(refused.getMessage().contains("Sign in"));
  }

  @Test void restoreChecksFormatAccountAndRollsBack() throws Exception {
    var repo = new Repository(home);
    repo.remember = false;
    repo.openAccount(AccountTest.account(AccountTest.KEY));
    // The document is taken before the item is saved, so a successful restore must bring the item
    // count back to zero.
    var document = new JSONObject(DriveUi.document(repo).toString());
    repo.saveItem(WorkspaceTest.item("Pen", "PEN", 2));
    assertThrows(IOException.class, () -> DriveUi.restore(repo, new JSONObject(document.toString()).put("format", "other")));
    assertThrows(IOException.class, () -> DriveUi.restore(repo, new JSONObject(document.toString()).put("account_key", AccountTest.OTHER)));
    var broken = new JSONObject(document.toString());
    // Removing items makes the data invalid; the restore must throw and leave repo.data exactly as
    // it was.
    broken.getJSONObject("data").remove("items");
    String before = repo.data.toString();
    assertThrows(IOException.class, () -> DriveUi.restore(repo, broken));
    assertEquals(before, repo.data.toString());
    DriveUi.restore(repo, document);
    assertEquals(0, repo.list("items").length());
  }
}
