/*
 * Thin wrappers over java.nio.file.Files that read a whole file into memory or replace a file's
 * content with a byte array.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Reads and writes whole files. */
public class FileUtils {
    public static byte[] readBytes(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    public static void writeBytes(byte[] bytes, File file) throws IOException {
        Files.write(file.toPath(), bytes);
    }
}
