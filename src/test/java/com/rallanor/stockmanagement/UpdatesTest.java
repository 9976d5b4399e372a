/*
 * Tests version comparison, the Ed25519 check that Updates.verify applies to signed update
 * metadata, and the release tool that writes keys and signed metadata. Each test instance makes
 * its own key pair. signed wraps the UTF-8 JSON payload and its signature in Base64, so a case
 * changes one field, re-signs the metadata and checks that verify refuses it.
 */
package com.rallanor.stockmanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Release versions, signed update metadata and the release tool that makes it. */
class UpdatesTest {
  @TempDir Path folder;
  final KeyPair pair;

  UpdatesTest() throws Exception {
    pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
  }

  JSONObject metadata() {
    // Valid metadata: version 1.0.1 above a minimum of 1.0.0, and an expiry one hour ahead.
    return Repository.object("product", "rallanor-windows-x64", "version", "1.0.1", "minimumSupportedVersion", "1.0.0",
        "downloadUrl", "https://shop.example/Rallanor-1.0.1.exe", "releaseDate", Instant.now().toString(),
        "expiresAt", Instant.now().plusSeconds(3600).toString(), "releaseNotes", "Faster search", "sha256", "ab".repeat(32), "size", 10);
  }

  String signed(JSONObject metadata) throws Exception {
    // The signature covers exactly these payload bytes, so any change to the decoded payload
    // breaks it.
    byte[] payload = metadata.toString().getBytes(StandardCharsets.UTF_8);
    var signer = Signature.getInstance("Ed25519");
    signer.initSign(pair.getPrivate());
    signer.update(payload);
    return Repository.object("payload", Base64.getEncoder().encodeToString(payload), "signature", Base64.getEncoder().encodeToString(signer.sign())).toString();
  }

  @Test void versionsCompareNumerically() {
    // Parts compare as numbers, so 1.10.0 is above 1.9.0.
    assertTrue(Updates.compare("1.10.0", "1.9.0") > 0);
    assertEquals(0, Updates.compare("2.0.0", "2.0.0"));
    // Only three numeric parts are accepted; a two-part version or a suffix throws.
    assertThrows(IllegalArgumentException.class, () -> Updates.compare("1.0", "1.0.0"));
    assertThrows(IllegalArgumentException.class, () -> Updates.compare("1.0.0-beta", "1.0.0"));
  }

  @Test void verifyAcceptsSignedMetadataAndRefusesTheRest() throws Exception {
    byte[] key = pair.getPublic().getEncoded();
    assertEquals("1.0.1", Updates.verify(signed(metadata()), key, true).getString("version"));
    // A different product, or a minimum above the version, is refused even when properly signed.
    assertThrows(Exception.class, () -> Updates.verify(signed(metadata().put("product", "rallanor-mac")), key, true));
    assertThrows(Exception.class, () -> Updates.verify(signed(metadata().put("minimumSupportedVersion", "1.0.2")), key, true));
    // The release window lies in the past, so the check fails when the third argument is true and
    // passes when it is false.
    var expired = signed(metadata().put("releaseDate", "2026-01-01T00:00:00Z").put("expiresAt", "2026-02-01T00:00:00Z"));
    assertThrows(Exception.class, () -> Updates.verify(expired, key, true));
    assertEquals("1.0.1", Updates.verify(expired, key, false).getString("version"));
    var altered = new JSONObject(signed(metadata()));
    // The payload is swapped but the old signature kept, which is reported as an invalid
    // signature.
    altered.put("payload", Base64.getEncoder().encodeToString(metadata().put("version", "9.0.0").toString().getBytes(StandardCharsets.UTF_8)));
    var refused = assertThrows(Exception.class, () -> Updates.verify(altered.toString(), key, true));
    assertTrue(refused.getMessage().contains("signature is invalid"));
    // Metadata signed by one key fails under another public key.
    assertThrows(Exception.class, () -> Updates.verify(signed(metadata()), KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded(), true));
  }

  @Test void shippedKeyIsAnEd25519PublicKey() throws Exception {
    // The shipped key bytes must parse as an X.509 Ed25519 public key.
    assertEquals("EdDSA", KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Updates.key())).getAlgorithm());
  }

  @Test void releaseToolSignsWhatUpdatesVerifies() throws Exception {
    Path privateKey = folder.resolve("release.key"), publicKey = folder.resolve("update-public.der"), installer = folder.resolve("setup.exe"), notes = folder.resolve("notes.txt");
    // keygen writes the private and public key files; the private file is read as raw bytes and
    // must not contain the given text.
    ReleaseTool.main(new String[] { "keygen", privateKey.toString(), publicKey.toString() });
    assertFalse(Files.readString(privateKey, StandardCharsets.ISO_8859_1).contains("MC6VTIReVWTGM6Kv"));
    // A second keygen onto the existing private key path throws.
    assertThrows(Exception.class, () -> ReleaseTool.main(new String[] { "keygen", privateKey.toString(), folder.resolve("other.der").toString() }));
    Files.write(installer, new byte[] { 1, 2, 3 });
    Files.writeString(notes, "Clearer totals");
    String url = "https://shop.example/setup.exe";
    ReleaseTool.main(new String[] { "sign", privateKey.toString(), installer.toString(), "1.2.0", url, "1.1.0", notes.toString(), folder.resolve("out.json").toString() });
    // Metadata from sign must pass verify under the generated public key.
    var metadata = Updates.verify(Files.readString(folder.resolve("out.json")), Files.readAllBytes(publicKey), true);
    assertEquals(3, metadata.getLong("size"));
    // The expected size and hash are those of the three installer bytes, hash in hex.
    assertEquals("039058c6f2c0cb492c533b0a4d14ef77cc0f78abccced5287d84a1a2011cfb81", metadata.getString("sha256"));
    assertEquals("Clearer totals", metadata.getString("releaseNotes"));
    // A minimum of 1.3.0 above version 1.2.0 makes sign throw.
    assertThrows(Exception.class, () -> ReleaseTool.main(new String[] { "sign", privateKey.toString(), installer.toString(), "1.2.0", url, "1.3.0", notes.toString(), folder.resolve("bad.json").toString() }));
  }
}
