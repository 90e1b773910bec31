/*
 * Text helper used by the installer bridge for split names and status messages.
 */
package unnamed;

/**
 * Text checks.
 */
public final class x60 {

    private x60() {}

    /**
     * Returns true when the text is empty or holds only whitespace.
     */
    public static boolean t(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
