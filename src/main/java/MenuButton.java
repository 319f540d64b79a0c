import javax.microedition.lcdui.Graphics;

/*
 * A screen showing one text: a page to read, or a question answered with the soft keys.
 * Up and down scroll a text longer than the screen; the right soft key goes back to the parent.
 */
public final class MenuButton extends MenuScreen {

    private int textId;
    private int margin;
    private boolean infoOnly;
    private String[] lines = new String[0];
    // scroll direction while up or down is held
    private int held = 0;

    // infoOnly: a page to read, not a question
    public MenuButton(int textId, MenuScreen parent, int spriteSet, int flags, int margin, boolean infoOnly) {
        super(flags, parent);
        this.textId = textId;
        this.margin = margin;
        this.infoOnly = infoOnly;
    }

    public void enter() {
        offset = 0;
        reload();
    }

    public void reload() {
        // Wraps to the screen width less a margin on each side: margin 8 leaves 160 px. Calling
        // this again after a language change wraps the new text.
        lines = TextRenderer.splitLines(TextRenderer.getText(textId), 176 - 2 * margin, 1, 0, '\n', false);
        refresh();
    }

    // how many lines fit above the soft keys
    private int visibleLines() {
        return (bottom() - MainCanvas.menuY - scroll) / TextRenderer.lineHeight(1);
    }

    public void refresh() {
        place();
        // The upper bound is applied first, then 0, so a text shorter than the screen ends at
        // offset 0 rather than below it.
        if (offset > lines.length - visibleLines()) {
            offset = lines.length - visibleLines();
        }
        if (offset < 0) {
            offset = 0;
        }
    }

    public void update() {
        // held is -1, 0 or 1, so each tick moves at most one line, and refresh keeps the offset in
        // range.
        offset += held;
        refresh();
    }

    public void onKeyRelease() {
        held = 0;
    }

    public void onKey(int key) {
        if (key == 305) {
            MainCanvas.currentTab = parent;
            parent.enter();
        } else if (key == 300 || key == 301) {
            held = key == 300 ? -1 : 1;
            // Scrolls at once, so a tap shorter than a tick still moves one line.
            update();
        }
    }

    public void draw(Graphics g, int x, int y) {
        g.setClip(0, 0, 176, 208);
        int step = TextRenderer.lineHeight(1);
        for (int i = 0; i < visibleLines() && offset + i < lines.length; i++) {
            TextRenderer.drawText(lines[offset + i], (flags & Graphics.HCENTER) != 0 ? x : margin,
                    y + scroll + i * step, 1, 0, g, flags | Graphics.TOP);
        }
        // While this screen is the sending screen, no soft keys are drawn.
        if (this == MainCanvas.sendingScreen) {
            return;
        }
        if (!infoOnly) {
            MainCanvas.drawSoftKeys(g, 4, 2);
        } else {
            MainCanvas.drawSoftKeys(g, parent == MainCanvas.modeMenu ? 3 : -100, 0);
        }
    }
}
