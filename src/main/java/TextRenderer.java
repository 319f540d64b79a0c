import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/*
 * The game's texts. Each language pack is a UTF-8 text file /langN.txt: its first line is the
 * language's name, every other line "id=text", where "\n" stands for a line break.
 * Texts are drawn with the phone's fonts: font 0 for titles, font 1 for the rest. The spacing
 * arguments of the callers change nothing, as the phone's fonts keep their own letter spacing.
 */
public final class TextRenderer {

    public static int currentLanguage = -1;
    // per text id: its width in font 1, measured when the language is selected
    public static int[] textMetrics = new int[300];
    // true while a disabled menu entry is drawn
    static boolean dimmed = false;
    private static String[] languages = new String[0];
    private static String[] texts = new String[300];
    private static Font[] fonts = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
    };

    private static String readPack(Yamakasi midlet, int language) {
        try {
            InputStream is = midlet.getClass().getResourceAsStream("/lang" + language + ".txt");
            if (is == null) {
                return null;
            }
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Bytes are collected whole before decoding, so a UTF-8 character split between two
            // reads stays intact.
            for (int n; (n = is.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            is.close();
            return new String(bytes.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    // Finds the language packs and reads their names.
    public static void loadLanguages(Yamakasi midlet, boolean doubling) {
        Vector names = new Vector();
        // Packs are tried as /lang0.txt, /lang1.txt and so on, up to the first missing one, so the
        // numbering must have no gap.
        for (String pack; (pack = readPack(midlet, names.size())) != null;) {
            int end = pack.indexOf('\n');
            // A pack with no line break is taken whole as the name.
            names.addElement((end < 0 ? pack : pack.substring(0, end)).trim());
        }
        languages = new String[names.size()];
        names.copyInto(languages);
    }

    public static int languageCount() {
        return languages.length;
    }

    // Switches to language n: reads its texts.
    public static void selectLanguage(Yamakasi midlet, int n) {
        String pack = readPack(midlet, n);
        // A missing pack leaves the current language and its texts as they were.
        if (pack == null) {
            return;
        }
        currentLanguage = n;
        texts = new String[300];
        // With no line break this gives 0, and no texts are read.
        int start = pack.indexOf('\n') + 1;
        while (start > 0 && start < pack.length()) {
            int end = pack.indexOf('\n', start);
            if (end < 0) {
                end = pack.length();
            }
            String line = pack.substring(start, end);
            int eq = line.indexOf('=');
            // Lines without '=', or starting with it, are skipped.
            if (eq > 0) {
                StringBuffer text = new StringBuffer();
                for (int i = eq + 1; i < line.length(); i++) {
                    char c = line.charAt(i);
                    // The two characters backslash and n become a line break: "5=A\nB" gives "A"
                    // and "B" on two lines. A '\r' from CRLF files is dropped.
                    if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                        text.append('\n');
                        i++;
                    } else if (c != '\r') {
                        text.append(c);
                    }
                }
                // The id must be a decimal number from 0 to 299.
                texts[Integer.parseInt(line.substring(0, eq).trim())] = text.toString();
            }
            start = end + 1;
        }
        for (int id = 0; id < texts.length; id++) {
            // Ids with no text measure 0, because getText gives "".
            textMetrics[id] = fonts[1].stringWidth(getText(id));
        }
    }

    // Language names (ids 1000 and up) read the same whatever language is selected.
    public static String getText(int id) {
        if (id >= 1000) {
            return id - 1000 < languages.length ? languages[id - 1000] : "";
        }
        // Never null: an unknown id gives "".
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    public static int lineHeight(int font) {
        return fonts[font].getHeight();
    }

    public static int textWidth(int id, int font) {
        return fonts[font].stringWidth(getText(id));
    }

    // width: the width already known for the string, or 0 to measure it
    public static int measureText(String s, int font, int width) {
        return width > 0 ? width : fonts[font].stringWidth(s);
    }

    // Draws one line; the anchor is a Graphics anchor, VCENTER included.
    private static void drawLine(String s, int x, int y, int font, Graphics g, int anchor) {
        Font f = fonts[font];
        // The anchor is applied by hand because MIDP drawString does not accept VCENTER. The
        // string is then always drawn TOP | LEFT.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f.stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f.stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        }
        g.setFont(f);
        g.setColor(0);
        // A black copy one pixel down and right, with the text drawn over it, makes the shadow.
        g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(dimmed ? 0x808080 : font == 0 ? 0xFFE080 : 0xFFFFFF);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws a string; its "\n" breaks make further lines below.
    public static void drawText(String s, int x, int y, int font, int spacing, Graphics g, int anchor) {
        // Unlimited width, so only the '\n' breaks split the text.
        String[] lines = splitLines(s, Integer.MAX_VALUE, font, spacing, '\n', false);
        for (int i = 0; i < lines.length; i++) {
            // Each line is anchored on its own, so with VCENTER or BOTTOM only the first line is
            // placed at y and the rest follow below it.
            drawLine(lines[i], x, y + i * lineHeight(font), font, g, anchor);
        }
    }

    public static void drawText(int id, int x, int y, Graphics g, int anchor, int font) {
        drawText(getText(id), x, y, font, 0, g, anchor);
    }

    public static void drawText(int id, int font, String suffix, int x, int y, int spacing, int lineGap, Graphics g, int anchor) {
        drawText(getText(id) + suffix, x, y, font, spacing, g, anchor);
    }

    public static void drawTextLine(int id, int font, int x, int y, Graphics g, int anchor, int spacing) {
        drawLine(getText(id), x, y, font, g, anchor);
    }

    // A text box: the text wrapped to w, drawn from line firstLine on while the lines fit in h.
    // Returns the first line that was not drawn.
    public static int drawText(String text, int firstLine, int x, int y, int w, int h, Graphics g, int anchor,
                               int font, int lineGap, int spacing) {
        String[] lines = splitLines(text, w, font, spacing, '\n', false);
        int step = lineHeight(font) + lineGap;
        int line = firstLine;
        // A line is drawn only if it ends within h: with h 40 and step 12, 3 lines are drawn.
        for (; line < lines.length && (line - firstLine + 1) * step <= h; line++) {
            drawLine(lines[line], x, y + (line - firstLine) * step, font, g, anchor);
        }
        return line;
    }

    // Wraps a text at spaces to the width; sep starts a new line. (trim: unused, lines never
    // keep the spaces they were broken at.)
    public static String[] splitLines(String text, int width, int font, int spacing, char sep, boolean trim) {
        Vector lines = new Vector();
        Font f = fonts[font];
        // "<=" keeps the empty segment after a trailing sep: "a\n" gives "a" and "", and "" gives
        // one empty line, so the result is never empty.
        for (int start = 0; start <= text.length();) {
            int end = text.indexOf(sep, start);
            if (end < 0) {
                end = text.length();
            }
            int lineStart = start;
            while (f.substringWidth(text, lineStart, end - lineStart) > width) {
                // the longest part that fits, cut at its last space if it has one
                int cut = lineStart + 1;
                int lastSpace = -1;
                // cut becomes the end of the longest prefix that fits. A space at i means the
                // prefix before it fits.
                for (int i = lineStart + 1; i < end && f.substringWidth(text, lineStart, i - lineStart) <= width; i++) {
                    cut = i;
                    if (text.charAt(i) == ' ') {
                        lastSpace = i;
                    }
                }
                // A space at lineStart would give an empty line, so a word too long for the line
                // is cut inside it.
                if (lastSpace > lineStart) {
                    cut = lastSpace;
                }
                lines.addElement(text.substring(lineStart, cut));
                // Spaces at the break are dropped. If "one two three" fits only up to "one two
                // th", it gives "one two" and "three".
                for (lineStart = cut; lineStart < end && text.charAt(lineStart) == ' '; lineStart++) {
                }
            }
            lines.addElement(text.substring(lineStart, end));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Wraps text id to the width, so that drawing it shows it on several lines.
    public static void layoutText(int id, int width, boolean trim) {
        if (id >= 0 && id < texts.length && texts[id] != null) {
            String[] lines = splitLines(texts[id], width, 1, 0, '\n', trim);
            // lines always has at least one entry; see splitLines.
            StringBuffer text = new StringBuffer(lines[0]);
            for (int i = 1; i < lines.length; i++) {
                text.append('\n').append(lines[i]);
            }
            // The breaks are stored in the text, so wrapping again later at a wider width keeps
            // them.
            texts[id] = text.toString();
        }
    }
}
