/*
 * Stream helper used by the installer bridge to copy APK bytes into a session's output stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying.
 */
public final class b9 {

    private b9() {}

    /**
     * Copies everything that the input yields to the output through a buffer of the given size;
     * from a zip stream that is the current entry only. Neither stream is closed.
     */
    public static void h(InputStream input, OutputStream output, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
}
