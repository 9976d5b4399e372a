/*
 * Tests opening an account workspace from portal account data, and resuming a remembered session,
 * each test in a fresh temporary home folder. account builds the payload that openAccount and
 * acceptAccount take; DriveTest reuses it together with KEY and OTHER.
 */
package com.rallanor.stockmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening an account workspace from the portal's account data, and the remembered session. */
class AccountTest {
  /**
   * Two distinct 64-character keys, so each account gets its own stock file name.
   */
  static final String KEY = "a".repeat(64), OTHER = "b".repeat(64);
  @TempDir Path home;

  static JSONObject account(String key) {
    return Repository.object("user", Repository.object("name", "Asha Traders"), "subscription", Repository.object("status", "unpaid"),
        "backup_frequency", "weekly", "local_only", true, "account_key", key);
  }

  Repository repository() throws Exception {
    var repo = new Repository(home);
    // remember is off so these repositories store no session; the second test leaves it on to
    // check resuming.
    repo.remember = false;
    return repo;
  }

  @Test void openAccountUsesTheAccountsOwnFileAndKeepsBusinessRecords() throws Exception {
    var stored = Repository.empty();
    stored.getJSONArray("items").put(Repository.object("id", 1, "name", "Pen", "stock", 3, "purchase", 5, "sale", 8, "threshold", 10));
    // The account's file is written before opening, to prove openAccount loads it instead of
    // starting empty.
    Files.writeString(home.resolve("stock-" + KEY + ".json"), stored.toString());
    var repo = repository();
    repo.openAccount(account(KEY));
    assertFalse(repo.demo);
    assertEquals(1, repo.list("items").length());
    assertEquals("weekly", repo.data.getString("backup_frequency"));
    // Account data carrying an empty items list and a new frequency must update the setting on
    // disk but keep the stored item.
    repo.acceptAccount(account(KEY).put("items", new JSONArray()).put("backup_frequency", "daily"));
    assertEquals(1, repo.list("items").length());
    assertEquals("daily", new JSONObject(Files.readString(repo.dataPath())).getString("backup_frequency"));
    // Data for another key, data with local_only false and a key carrying a path segment are each
    // refused with IOException.
    assertThrows(IOException.class, () -> repo.acceptAccount(account(OTHER)));
    assertThrows(IOException.class, () -> repo.acceptAccount(account(KEY).put("local_only", false)));
    assertThrows(IOException.class, () -> repository().openAccount(account("../" + KEY)));
    var other = repository();
    other.openAccount(account(OTHER));
    assertEquals(0, other.list("items").length());
    // An unseen key gets an empty workspace and a new file of its own.
    assertTrue(Files.exists(home.resolve("stock-" + OTHER + ".json")));
  }

  @Test void rememberedSessionResumesUntilSignOut() throws Exception {
    var repo = new Repository(home);
    repo.configureBase("https://localhost:8443/");
    repo.token = "session-token-123";
    repo.openAccount(account(KEY));
    // The session file is read as raw bytes to confirm that the token does not appear in it as
    // plain text.
    assertFalse(new String(Files.readAllBytes(home.resolve("session.bin")), StandardCharsets.ISO_8859_1).contains("session-token-123"));
    var resumed = new Repository(home);
    assertTrue(resumed.resumeLocal());
    assertEquals(KEY, resumed.accountKey);
    assertEquals("session-token-123", resumed.token);
    // A base given as a site root is stored with api/index.php appended.
    assertEquals("https://localhost:8443/api/index.php", resumed.base);
    resumed.forgetSession();
    // After forgetSession, a new repository on the same folder has nothing to resume.
    assertFalse(new Repository(home).resumeLocal());
  }
}
