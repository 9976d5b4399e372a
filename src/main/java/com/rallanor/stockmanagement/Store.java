/*
 * Replaces a file's contents in one step: text is encoded as UTF-8, the bytes go to a temporary
 * file in the target's directory and are forced to disk, and that file is then atomically moved
 * over the target.
 */
package com.rallanor.stockmanagement;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

final class Store {
    static void write(Path target, String text) throws Exception {
        write(target, text.getBytes(StandardCharsets.UTF_8));
    }
    static void write(Path target, byte[] bytes) throws Exception {
        Files.createDirectories(target.toAbsolutePath().getParent());
        Path temp = Files.createTempFile(target.toAbsolutePath().getParent(), ".save-", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                channel.force(true);
            }
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary path no longer exists, so this removes a
            // leftover only when writing or moving failed.
            Files.deleteIfExists(temp);
        }
    }
}
