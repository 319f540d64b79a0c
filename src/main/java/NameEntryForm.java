import javax.microedition.lcdui.Graphics;

/*
 * Text typed on the phone keypad: each digit key steps through its letters while it is tapped
 * again (multi-tap); a pause or another key keeps the letter. 0 gives a space, the clear key
 * and the right soft key delete, left and right move the caret.
 */
public class NameEntryForm {

    /**
     * Each key's letters in tap order, ending with its digit. The index is the digit.
     */
    private static final String[] KEYS = {" 0", "-.1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};

    public StringBuffer text = new StringBuffer();
    public int cursor = 0;
    public int blink = 0;
    private int y;
    int maxLength = 12;
    // the key whose letter is still being chosen, -1 when none
    private int pendingKey = -1;
    /**
     * Index into the pending key's letters. While pendingKey is set, the character before the
     * caret is that letter.
     */
    private int tap = 0;
    // ticks since the last key went down or up
    private int idle = 0;

    // y: the middle of the text box
    public NameEntryForm(int y) {
        this.y = y;
    }

    public void reset() {
        text.setLength(0);
        cursor = 0;
        blink = 0;
        finishInput();
    }

    public void finishInput() {
        pendingKey = -1;
    }

    public void addChar(char c) {
        if (text.length() < maxLength) {
            text.insert(cursor++, c);
        }
    }

    private void delete() {
        finishInput();
        if (cursor > 0) {
            text.deleteCharAt(--cursor);
        }
    }

    // A key went down (its raw key code).
    public void handleKey(int key) {
        idle = 0;
        if (key >= '0' && key <= '9') {
            String letters = KEYS[key - '0'];
            // The same key again replaces the letter before the caret with the next one, wrapping:
            // taps on 2 give A, B, C, 2, A.
            if (key == pendingKey) {
                tap = (tap + 1) % letters.length();
                text.setCharAt(cursor - 1, letters.charAt(tap));
                return;
            }
            finishInput();
            // A full text takes no new letter, and nothing stays pending.
            if (text.length() < maxLength) {
                tap = 0;
                addChar(letters.charAt(0));
                pendingKey = key;
            }
        } else if (key == -8 || key == 8 || key == -203 || key == 203) {
            delete();
        } else if (key == -3 || key == -4) {
            finishInput();
            cursor = key == -3 ? Math.max(0, cursor - 1) : Math.min(text.length(), cursor + 1);
        }
    }

    // Called every tick with the key held down, or -100 when none is: a pause keeps the letter,
    // holding the clear key deletes on.
    public void update(int key) {
        blink++;
        // After 20 idle ticks the letter is kept, and the next tap of the same key starts a new
        // one.
        if (++idle > 20) {
            finishInput();
        }
        // Once held for more than 10 ticks, the clear key deletes one character every tick.
        if ((key == -8 || key == 8) && idle > 10) {
            delete();
        }
    }

    // The held key went up.
    public void release() {
        idle = 0;
    }

    public void paint(Graphics g) {
        MainCanvas.currentTab.draw(g, 88, MainCanvas.menuY);
        int h = TextRenderer.lineHeight(0) + 6;
        g.setColor(0x203850);
        g.fillRect(10, y - h / 2, 156, h);
        g.setColor(0xFFE080);
        g.drawRect(10, y - h / 2, 155, h - 1);
        String shown = text.toString();
        TextRenderer.drawText(shown, 88, y, 0, 0, g, Graphics.HCENTER | Graphics.VCENTER);
        // The caret shows for 5 ticks out of every 10.
        if ((blink / 5) % 2 == 0) {
            // The text is centred on 88, so its left edge is 88 less half its width. The caret
            // goes after the part before the cursor.
            TextRenderer.drawText("|", 88 - TextRenderer.measureText(shown, 0, 0) / 2
                    + TextRenderer.measureText(shown.substring(0, cursor), 0, 0), y, 0, 0, g, Graphics.LEFT | Graphics.VCENTER);
        }
        if (text.length() > 0) {
            MainCanvas.drawSoftKeys(g, 3, -100);
        }
    }
}
