/*
 * Multi-tap text entry into a static buffer of at most 16 characters. A digit key pressed again
 * while its cycling window is open replaces the last character with the next one on that key;
 * otherwise the character is appended. cursorTimer counts renderText calls and serves both as that
 * window, open below 10, and as the cursor switch, so the underscore shows only once the window
 * has closed. setRenderer must be called before renderText.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextInput {
    private static StringBuffer text = new StringBuffer(16);
    private static BitmapFont renderer = null;
    private static int lastKey = -1;
    private static int cycleIndex = 0;
    private static int cursorTimer = 0;
    /**
     * Row n holds the characters of digit key n in cycling order.
     */
    private static final char[][] keyChars = {
        { ' ', '0' },
        { '1' },
        { 'A', 'B', 'C', '\u00c4', '2' },
        { 'D', 'E', 'F', '3' },
        { 'G', 'H', 'I', '4' },
        { 'J', 'K', 'L', '5' },
        { 'M', 'N', 'O', '\u00d6', '6' },
        { 'P', 'Q', 'R', 'S', '7' },
        { 'T', 'U', 'V', '\u00dc', '8' },
        { 'W', 'X', 'Y', 'Z', '9' }, };

    public static final void setRenderer(BitmapFont font) {
        TextInput.renderer = font;
        cursorTimer = 10;
    }

    public static final void setText(String newText) {
        text = new StringBuffer(newText);
    }

    public static final String getText() {
        return text.toString();
    }

    public static final void renderText(Graphics g, int y) {
        int textx = 88;

        if (cursorTimer < 10) {
            renderer.drawString(g, text.toString(), textx, y, Graphics.TOP | Graphics.HCENTER);
        } else {
            renderer.drawString(g, text.toString() + "_", textx, y, Graphics.TOP | Graphics.HCENTER);
        }

        cursorTimer++;
    }

    public static final boolean handleKey(int key, int gameKey) {
        // Backspace:
        if ((key == -7) || (key == -8)) {
            if (text.length() > 0) {
                text.deleteCharAt(text.length() - 1);
            }

            cycleIndex = 0;
            lastKey = -1;
            return true;
        }

        // Digit keys (0-9):
        if ((key != Canvas.KEY_NUM0) && ((key < Canvas.KEY_NUM0) || (key > Canvas.KEY_NUM9))) {
            // Right key: finish the current character
            if (gameKey == Canvas.RIGHT) {
                cursorTimer = 10;
                return true;
            }

            return false;
        }

        // MIDP key codes for the number keys equal the characters '0' to '9', so this gives the
        // digit.
        int index = key - '0'; // 0-9 index

        // Example: pressing key 2 appends A; pressing it again within 10 frames replaces A with B.
        // A sixth press wraps back to A, because the row holds five characters.
        if ((key == lastKey) && (cursorTimer < 10)) {
            cycleIndex++;

            if (cycleIndex >= keyChars[index].length) {
                cycleIndex = 0;
            }
        } else {
            cycleIndex = 0;
        }

        char newChar = keyChars[index][cycleIndex];

        if ((key == lastKey) && (cursorTimer < 10)) {
            // Replace last character (cycling through key options)
            text.setCharAt(text.length() - 1, newChar);
        } else {
            // Append new character, enforce 16-char limit
            if (text.length() < 16) {
                text.append(newChar);
            } else {
                // A full text takes no character, so no cycling window opens on it.
                lastKey = -1;
                return true;
            }
        }

        // Keys with several characters open a window for cycling
        if (keyChars[index].length > 1) {
            cursorTimer = 0;
        }

        lastKey = key;

        return true;
    }
}
