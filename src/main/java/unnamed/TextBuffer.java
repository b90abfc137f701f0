package unnamed;

/**
 * A growable run of characters, reused for the game's texts without making Strings.
 */
final class TextBuffer {
    private char[] chars;
    private int length;

    public TextBuffer() {
        this(16);
    }

    public TextBuffer(int capacity) {
        // This ensures the array is never zero-length.
        chars = new char[MathUtil.max(capacity, 1)];
    }

    /**
     * The array is shared, not copied, until the text outgrows it.
     */
    public TextBuffer(char[] chars, int length) {
        this.chars = chars;
        this.length = length;
    }

    private void ensure(int size) {
        if (size > chars.length) {
            char[] grown = new char[MathUtil.max(size, chars.length * 2)];
            // Only the first length characters are live, so only those are copied.
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }

    /**
     * Cuts the text, or lengthens it with blanks.
     */
    public void setLength(int newLength) {
        ensure(newLength);
        // Lengthening fills with blanks. Cutting leaves the old characters past the end unused.
        for (int i = length; i < newLength; i++) {
            chars[i] = ' ';
        }
        length = newLength;
    }

    public void appendString(String s) {
        ensure(length + s.length());
        s.getChars(0, s.length(), chars, length);
        length += s.length();
    }

    public void appendText(TextBuffer text) {
        ensure(length + text.length);
        System.arraycopy(text.chars, 0, chars, length, text.length);
        length += text.length;
    }

    public void appendNumber(int n) {
        appendString(String.valueOf(n));
    }

    /**
     * Sets one character; a place past the end lengthens the text with blanks first.
     */
    public void setCharAt(int index, char c) {
        // Writing past the end pads the text with blanks up to index.
        if (index >= length) {
            setLength(index + 1);
        }
        chars[index] = c;
    }

    public char charAt(int index) {
        return chars[index];
    }

    public int length() {
        return length;
    }

    /**
     * Returns a new text with each place %0..%9 replaced by that argument (a missing argument
     * gives nothing) and %% by one %.
     */
    public TextBuffer format(TextBuffer[] args) {
        TextBuffer result = new TextBuffer(length + 16);
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            // A % as the last character is kept as it is.
            if (c == '%' && i + 1 < length) {
                char next = chars[++i];
                if (next >= '0' && next <= '9') {
                    int arg = next - '0';
                    // An argument index beyond args, or a null argument, adds nothing.
                    if (args != null && arg < args.length && args[arg] != null) {
                        result.appendText(args[arg]);
                    }
                    continue;
                }
                // Any other character after % is kept and the % dropped, so "%%" gives "%" and
                // "%x" gives "x".
                c = next;
            }
            result.ensure(result.length + 1);
            result.chars[result.length++] = c;
        }
        return result;
    }

    public String toString() {
        return new String(chars, 0, length);
    }
}
