/*
 * Command-line release tool with two commands. keygen creates an Ed25519 key pair, storing the
 * private key through Secrets and the public key as raw encoded bytes. sign checks the version
 * arguments, hashes the artifact, builds a JSON manifest, signs its UTF-8 bytes with the stored
 * private key and writes the payload and signature in Base64.
 */
package com.rallanor.stockmanagement;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

public final class ReleaseTool {
    // keygen <private key> <public key>
    // sign <private key> <artifact> <version> <download url> <minimum version> <notes file> <output>
    public static void main(String[] args) throws Exception {
        if (args[0].equals("keygen")) {
            Path priv = Path.of(args[1]), pub = Path.of(args[2]);
            // Refuses to overwrite either file, since replacing the pair would invalidate
            // previously distributed public keys.
            if (Files.exists(priv) || Files.exists(pub)) throw new Exception("Keys already exist; refusing to replace trust root.");
            KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            // getEncoded yields PKCS#8 for the private key, which sign later decodes with
            // PKCS8EncodedKeySpec.
            Secrets.save(priv, Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            Store.write(pub, pair.getPublic().getEncoded());
            System.out.println("Created DPAPI-protected release key and public verification key."); return;
        }
        if (!args[0].equals("sign")) throw new Exception("Expected keygen or sign.");
        Path artifact = Path.of(args[2]); Updates.compare(args[3], args[5]);
        // A minimum supported version newer than the release itself is rejected.
        if (Updates.compare(args[5], args[3]) > 0) throw new Exception("Minimum version exceeds release.");
        Net.https(args[4]); MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The artifact is hashed in 64 KiB chunks, so large files are never loaded whole.
        try (InputStream in = Files.newInputStream(artifact)) { byte[] buffer = new byte[65536]; for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n); }
        // The manifest expires 90 days after signing and records the artifact's hex SHA-256 and
        // byte size.
        JSONObject manifest = Repository.object("product", "rallanor-windows-x64", "version", args[3], "minimumSupportedVersion", args[5], "downloadUrl", args[4], "releaseDate", java.time.Instant.now().toString(), "expiresAt", java.time.Instant.now().plus(java.time.Duration.ofDays(90)).toString(), "releaseNotes", Files.readString(Path.of(args[6])), "sha256", java.util.HexFormat.of().formatHex(digest.digest()), "size", Files.size(artifact));
        byte[] payload = manifest.toString().getBytes(StandardCharsets.UTF_8), key = Base64.getDecoder().decode(Secrets.read(Path.of(args[1])));
        Signature signer = Signature.getInstance("Ed25519"); signer.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(key))); signer.update(payload);
        // The payload is stored as the exact signed bytes in Base64, so a verifier checks those
        // bytes rather than re-serialised JSON.
        Store.write(Path.of(args[7]), Repository.object("payload", Base64.getEncoder().encodeToString(payload), "signature", Base64.getEncoder().encodeToString(signer.sign())).toString(2));
        System.out.println("Signed release metadata for " + args[3]);
    }
}
