/*
 * Loads UTF-8 text resources, splits strings on '&', and draws text wrapped to a pixel width with
 * a one-pixel dark shadow, clipped to a box and scrolled by whole lines. drawWrappedText owns the
 * shared wrap state: it rebuilds the lines only when the text's hash changes, moves a
 * one-character cursor when the length changes, and recomputes the scroll range. scroll then moves
 * that cursor and the offset line by line, so it does nothing until a non-empty text has been
 * drawn. A separate message rises up the screen, started by showMessage and moved on by each
 * drawMessage call.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextScroller {

    public String helpText;
    public String aboutText;

    // --- Display name tables ---
    public String placeholder = "\u0416\u0434\u0438\u0442е\u2026"; // "Ждите…"
    public String[] roleNames = {
        "", "\u0424\u0435\u0440\u043C\u0435\u0440\u044B ", "\u0412\u043E\u0440\u044B", "\u0421\u043D\u0430\u0439\u043F\u0435\u0440\u044B", "\u0411\u0430\u043D\u0434\u0438\u0442\u044B",
        "\u0420\u0435\u0439\u043D\u0434\u0436\u0435\u0440\u044B", "\u041C\u043E\u043D\u0430\u0445\u0438", "\u0414\u0432\u043E\u0435\u0434\u0443\u0448\u043D\u0438\u043A\u0438 ", "\u041E\u043F\u043E\u043B\u0447\u0435\u043D\u0446\u044B",
        "\u041F\u0435\u0445\u043E\u0442\u0430 ", "\u041B\u0443\u0447\u043D\u0438\u043A\u0438", "\u041B\u0443\u0447\u043D\u0438\u043A\u0438 \u0412\u0435\u0442\u0435\u0440\u0430\u043D\u044B",
        "\u041A\u0430\u0432\u0430\u043B\u0435\u0440\u0438\u044F", "\u0422\u044F\u0436\u0435\u043B\u0430\u044F \u043A\u0430\u0432\u0430\u043B\u0435\u0440\u0438\u044F",
        "\u041C\u0430\u0433\u0438 \u0423\u0447\u0435\u043D\u0438\u043A\u0438", "\u041C\u0430\u0433\u0438", "\u0413\u0435\u043D\u0435\u0440\u0430\u043B\u044B ", "\u041A\u0430\u0442\u0430\u043F\u0443\u043B\u044C\u0442\u0430"
    };
    public String[] heroNames = {
        "\u041D\u0435\u0442", "\u041B\u043E\u0440\u0434 \u0425\u0430\u0430\u0440\u0442", "\u041A\u0440\u0438\u0441\u0442\u0438\u0430\u043D", "\u0422\u0443\u0440\u0438\u0441",
        "\u0420\u0438\u043E\u043D", "\u041E\u0440\u0440\u0438\u043D", "\u0410\u0435\u0440\u0438\u0441", "\u0420\u043E\u043B\u0430\u043D\u0434",
        "\u041C\u0430\u043B\u044C\u043A\u043E\u043C", "\u041A\u043B\u0430\u043D\u0441\u0438", "\u0422\u043E\u0440\u0433\u0440\u0438\u043C", "\u0414\u0436\u0435\u043B\u0430\u0440",
        "\u041B\u0443\u043D\u0434\u0438\u0440", "\u0410\u043B\u0430\u043C\u0430\u0440", "\u0418\u0432\u043E\u0440", "\u0422\u0435\u0440\u0435\u043A",
        "\u0423\u043B\u0430\u043D\u0434", "\u0422\u0435\u043E\u0434\u043E\u0440", "\u0410\u0441\u0442\u0440\u0430\u043B", "\u0418\u043D\u0442\u0435\u0443\u0441", "\u0413\u0440\u0438\u043D\u0434\u0430\u043D"
    };
    public String[] colorNames = {
        "\u041D\u0435\u0442", "\u041A\u0440\u0430\u0441\u043D\u044B\u0439", "\u0416\u0435\u043B\u0442\u044B\u0439", "\u0421\u0438\u043D\u0438\u0439", "\u0411\u0435\u043B\u044B\u0439"
    };
    public String[] difficultyNames = {
        "\u041D\u0435\u0442", "\u041B\u0435\u0433\u043A\u043E", "\u041D\u043E\u0440\u043C\u0430\u043B\u044C\u043D\u043E", "\u0422\u0440\u0443\u0434\u043D\u043E"
    };
    public String[] items;

    // --- Resource paths ---
    public String magicPath = "/magic/";
    public String strevtPath = "/strevt/";
    public String budnotePath = "/strbudnote/";
    public String tipPath = "/strtip/";
    public String itemPath = "/stritem/";

    // --- Loaded text buffers ---
    public String resourceText;
    /**
     * Filled by splitParts with the pieces that come before each '&'.
     */
    public String[] parts;
    public String loadedText;

    // --- Wrapping / scrolling state ---
    private Vector lines;
    private StringBuffer lineBuffer;
    /**
     * scrollOffset counts whole lines hidden above the box and is kept between 0 and maxScroll.
     */
    private int scrollOffset = 0;
    private int maxScroll = 0;
    public int lineHeight;
    private int lineCount = 0;
    /**
     * Both are replaced on each re-wrap, from the given height and from the given width less 6.
     */
    private int viewHeight = 100;
    private int wrapWidth = 100;

    // --- Clip and font save/restore ---
    private int savedClipX = 0, savedClipY = 0, savedClipWidth = 0, savedClipHeight = 0;
    /**
     * The width the font reports for one set character, subtracted from wrapWidth so a line breaks
     * before it reaches the full wrap width.
     */
    public byte charWidth = 0;
    public byte fontHeight = 0;
    private Font font, savedFont;
    private int textColor = 0xFFFFFFFF;

    // --- Change detection ---
    private int lastHash = -1, cursorLine = 0, cursorChar = 0, lastLength = 0;
    /**
     * True when the wrapped lines are taller than viewHeight; scroll and the cursor methods move
     * scrollOffset only then.
     */
    private boolean scrollable = false;

    // --- Animated message ---
    public String message;
    public int messageY = -40;

    public TextScroller() {
        // Face 0, style 0 and size 8 are the MIDP system face, plain style and small size; every
        // draw in this class uses this font.
        font = Font.getFont(0, 0, 8);
        fontHeight = (byte) font.getHeight();
        lineHeight = fontHeight;
        charWidth = (byte) font.charWidth('\u6D9B');
        lines = new Vector();
        lineBuffer = new StringBuffer();
    }

    // --- Load text from resource file ---
    public final String loadResource(String name) {
        try {
            int b;
            // getResourceAsStream returns null for a missing resource, so the read throws, the
            // catch returns null and resourceText keeps its old value.
            InputStream is = this.getClass().getResourceAsStream(name);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            while ((b = is.read()) != -1) {
                bao.write(b);
            }
            is.close();
            this.resourceText = null;
            this.resourceText = new String(bao.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        return this.resourceText;
    }

    // --- Load text from resource file into loadedText ---
    public final String loadResourceCopy(String name) {
        try {
            int b;
            // Same steps as loadResource, but the decoded text goes into loadedText, leaving
            // resourceText untouched.
            InputStream is = this.getClass().getResourceAsStream(name);
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            while ((b = is.read()) != -1) {
                bao.write(b);
            }
            is.close();
            this.loadedText = null;
            this.loadedText = new String(bao.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
        return this.loadedText;
    }

    // --- Draw resource text ---
    public final int drawText(Graphics g, int x, int y, int width, int height) {
        // If resourceText is null, the lines from the previous wrap are drawn again.
        return drawWrappedText(g, this.resourceText, x, y, width, height);
    }

    // --- Split into parts on & delimiter ---
    public final int splitParts(String str) {
        // Example: "a&b&" gives 2 parts, "a" and "b"; text after the last '&' is dropped, so "a&b"
        // gives only "a" and a string with no '&' gives an empty array.
        int partCount = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '&') {
                partCount++;
            }
        }
        this.parts = new String[partCount];
        // scanEnd runs one past the last character since the previous '&', so substring(scanStart,
        // scanEnd) is exactly the text between delimiters; "&&" gives two empty parts.
        int partIndex = 0, scanStart = 0, scanEnd = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '&') {
                this.parts[partIndex] = str.substring(scanStart, scanEnd);
                partIndex++;
                scanStart = i + 1;
                scanEnd = i + 1;
            } else {
                scanEnd++;
            }
        }
        return partCount;
    }

    // --- Draw string with 1px dark shadow below ---
    public final void drawShadowedString(Graphics g, String str, int x, int y, int color) {
        // Only the colour is restored afterwards; the graphics font is left set to this.font.
        int savedColor = g.getColor();
        g.setFont(this.font);
        // The shadow goes first, one pixel lower, so the coloured string is painted over it.
        g.setColor(0xFF101010);
        g.drawString(str, x, y + 1, 0);
        g.setColor(color);
        g.drawString(str, x, y, 0);
        g.setColor(savedColor);
    }

    // --- Show animated message ---
    public final void showMessage(String text) {
        this.message = text;
        // From 100, drawMessage moves it up 3px per call and stops after 44 draws, the last at -29.
        messageY = 100;
    }

    // --- Draw message moving upward until it leaves the screen ---
    public final void drawMessage(Graphics g) {
        // Values below -30 mean finished or never shown. messageY starts at -40, so nothing shows
        // before showMessage.
        if (messageY < -30) return;
        drawShadowedString(g, this.message, 10, messageY, 0xFFFFFFFF);
        messageY -= 3;
    }

    // --- Core word-wrap + clipping + scrolling engine ---
    public final int drawWrappedText(Graphics g, String text, int x, int y, int width, int height) {
        // Re-wraps only when the text's hash changes. A null text skips this and redraws the
        // previous lines. The caller's clip and font are saved on each draw and put back after it.
        if (text != null && text.hashCode() != lastHash) {
            // reset empties the lines and scroll state but keeps cursorChar, lastLength and
            // lastHash, which the steps below compare against.
            reset();
            wrapWidth = width - 6;
            viewHeight = height;

            int idx = 0;
            // A '&' ends the current line and is not drawn. After each character, a line wider
            // than wrapWidth - charWidth is emitted with that character as its last, and the final
            // character flushes whatever remains. Example: "ab&" gives "ab" and an empty last
            // line.
            while (idx < text.length()) {
                char ch;
                if ((ch = text.charAt(idx)) == '&') {
                    lines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                } else {
                    lineBuffer.append(ch);
                }
                if (font.stringWidth(lineBuffer.toString()) > wrapWidth - charWidth) {
                    lines.addElement(lineBuffer.toString());
                    lineBuffer.delete(0, lineBuffer.length());
                } else if (text.length() - 1 == idx) {
                    lines.addElement(lineBuffer.toString());
                }
                idx++;
            }

            lineCount = lines.size();
            // The cursor moves one step on each re-wrap whose length differs, however many
            // characters changed: back one if shorter, forward one if longer. Any non-empty text
            // leaves at least one line, which advanceCursor relies on.
            if (lastLength != text.length()) {
                if (lastLength > text.length()) {
                    retreatCursor();
                } else {
                    advanceCursor();
                }
                lastLength = text.length();
            }
            updateScrollRange();
            lastHash = text.hashCode();
            // Keeps the cursor line in view. With 10 lines and maxScroll 2 the threshold is 7, so
            // cursorLine 9 sets scrollOffset to 2.
            if (scrollable && cursorLine > lineCount - maxScroll - 1) {
                scrollOffset = cursorLine - (lineCount - maxScroll - 1);
            }
        }

        // Render
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        savedFont = g.getFont();
        g.setFont(this.font);
        // The clip starts one pixel up and left and spans width + 3 by height + 2, which takes in
        // the shadow under the last line. It uses wrapWidth and viewHeight from the last re-wrap,
        // so a new size alone takes effect only after a text change or invalidate.
        g.setClip(x - 1, y - 1, wrapWidth + 9, viewHeight + 2);
        for (int k = 0; k < lines.size(); k++) {
            // Dark shadow
            g.setColor(0xFF010001);
            // Line k lands at y + (k - scrollOffset) * lineHeight; lines above or below the box
            // fall outside the clip.
            g.drawString(lines.elementAt(k).toString(), x, y + k * lineHeight - scrollOffset * lineHeight + 1, 0);
            // Color text
            g.setColor(textColor);
            g.drawString(lines.elementAt(k).toString(), x, y + k * lineHeight - scrollOffset * lineHeight, 0);
        }
        // Counts all wrapped lines, visible or not.
        int result = lines.size();
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        if (savedFont != null) g.setFont(savedFont);
        return result;
    }

    // --- Reset wrapping state ---
    private void reset() {
        lineCount = 0;
        maxScroll = 0;
        scrollOffset = 0;
        scrollable = false;
        lines.removeAllElements();
        lineBuffer.delete(0, lineBuffer.length());
        cursorLine = 0;
    }

    // --- Calculate max scroll ---
    private boolean updateScrollRange() {
        // Example: 10 lines of 12 px in a 100 px box gives 120 > 100, so maxScroll = (120 + 11 -
        // 100) / 12 = 2, the rounded-up number of lines that do not fit.
        scrollable = lineCount * lineHeight > viewHeight;
        if (scrollable) {
            maxScroll = (lineCount * lineHeight + lineHeight - 1 - viewHeight) / lineHeight;
        }
        return scrollable;
    }

    // --- Force re-wrap on next draw ---
    public final void invalidate() {
        // Puts lastHash back to its starting value, so the hash test in drawWrappedText sees a
        // change for any text whose hash is not -1.
        lastHash = -1;
    }

    // --- Move cursor up (-1) or down (-2); returns the direction, or -100 when no text has been wrapped ---
    public final int scroll(int direction) {
        // lastLength stays 0 until a non-empty text has been wrapped, and until then lines may be
        // empty.
        if (lastLength == 0) return -100;
        switch (direction) {
            case -2:
                // Moving down first clamps cursorChar to the next line's length. The offset still
                // moves one line, capped at maxScroll, even when the cursor is already on the last
                // line.
                if (cursorLine < lineCount - 1) {
                    if (cursorChar > lines.elementAt(cursorLine + 1).toString().length()) {
                        cursorChar = lines.elementAt(cursorLine + 1).toString().length();
                    }
                    cursorLine++;
                }
                if (scrollable) {
                    ++scrollOffset;
                    scrollOffset = scrollOffset > maxScroll ? maxScroll : scrollOffset;
                }
                return direction;
            case -1:
                // Moving up mirrors the down case: cursorChar is clamped to the previous line's
                // length and the offset stops at 0.
                if (cursorLine > 0) {
                    if (cursorChar > lines.elementAt(cursorLine - 1).toString().length()) {
                        cursorChar = lines.elementAt(cursorLine - 1).toString().length();
                    }
                    cursorLine--;
                }
                if (scrollable) {
                    --scrollOffset;
                    scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;
                }
                return direction;
            default:
                return direction;
        }
    }

    // --- Only used internally (cursor tracking) ---
    private void advanceCursor() {
        // Before the last line, cursorChar passing the line's length wraps to character 1 of the
        // next line and scrolls down one. Example: on a 5-character line, 5 becomes 6 and then 1
        // on the next line. On the last line it stops at the line's length.
        if (cursorLine < lineCount - 1) {
            cursorChar++;
            if (cursorChar > lines.elementAt(cursorLine).toString().length()) {
                cursorChar = 1;
                if (lines.size() > 1) cursorLine++;
                if (scrollable) {
                    ++scrollOffset;
                    scrollOffset = scrollOffset > maxScroll ? maxScroll : scrollOffset;
                }
            }
        } else {
            cursorChar = ++cursorChar > lines.elementAt(cursorLine).toString().length()
                    ? lines.elementAt(cursorLine).toString().length()
                    : cursorChar;
        }
    }

    private void retreatCursor() {
        // cursorChar dropping below 1 moves the cursor to the end of the previous line and scrolls
        // up one; on the first line it stops at 0.
        if (cursorLine > 0) {
            cursorChar--;
            if (cursorChar < 1) {
                cursorChar = lines.elementAt(cursorLine - 1).toString().length();
                cursorLine--;
                if (scrollable) {
                    --scrollOffset;
                    scrollOffset = scrollOffset < 0 ? 0 : scrollOffset;
                }
            }
        } else {
            cursorChar = --cursorChar < 0 ? 0 : cursorChar;
        }
    }
}
