import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * A menu screen: a list of entries with one selected, scrolled so that it stays in view.
 */
public class MenuScreen {

    public MenuScreen parent;
    public Vector items = new Vector();
    public int selected = 0;
    // y of the first row from the y the screen is drawn at
    public int scroll = 16;
    // the first entry in view
    public int offset = 0;
    // Graphics anchor of the entries (HCENTER or RIGHT)
    public int flags;

    public MenuScreen(int flags, MenuScreen parent) {
        this.flags = flags;
        this.parent = parent;
    }

    public void addItem(MenuItem item) {
        items.addElement(item);
    }

    public MenuItem selectedItem() {
        // Null only when the list is empty; otherwise refresh keeps selected in range.
        return items.size() == 0 ? null : (MenuItem) items.elementAt(selected);
    }

    // the lowest y rows may reach: above the soft-key icons
    static int bottom() {
        // 208 is the bottom of the 176 x 208 clip set when drawing.
        return 208 - MainCanvas.menuImages[0].getHeight() - 2;
    }

    static int rowHeight() {
        return TextRenderer.lineHeight(1) + 4;
    }

    public boolean isScrollable() {
        return items.size() * rowHeight() > bottom();
    }

    public void enter() {
        refresh();
    }

    // Lists start under the title picture of the main menu, under the mode name of the level list,
    // else at the top.
    static void place() {
        // Theme 0 outside a level, with the first background image loaded.
        if (MainCanvas.theme == 0 && !MainCanvas.playingLevel && MainCanvas.backgroundImages != null
                && MainCanvas.backgroundImages[0] != null) {
            MainCanvas.menuY = MainCanvas.backgroundImages[0].getHeight();
        } else if (MainCanvas.currentTab == MainCanvas.levelSelect) {
            MainCanvas.menuY = TextRenderer.lineHeight(0) + 4;
        } else {
            MainCanvas.menuY = 0;
        }
    }

    // Keeps the selection on an entry and in view.
    public void refresh() {
        place();
        // An empty list gives -1 here, which the next check turns into 0.
        if (selected >= items.size()) {
            selected = items.size() - 1;
        }
        if (selected < 0) {
            selected = 0;
        }
        if (offset > selected) {
            offset = selected;
        }
        // Moves the first visible entry down until the selected row ends above bottom(), but never
        // past the selection itself.
        while (MainCanvas.menuY + scroll + (selected - offset + 1) * rowHeight() > bottom() && offset < selected) {
            offset++;
        }
    }

    public void reload() {
        refresh();
    }

    public void update() {
        refresh();
    }

    // key release
    public void onKeyRelease() {
    }

    public void onKey(int key) {
        if (items.size() == 0) {
            return;
        }
        if (key == 300) {
            // Up from the first entry wraps to the last, and down from the last wraps to the
            // first.
            selected = selected > 0 ? selected - 1 : items.size() - 1;
        } else if (key == 301) {
            selected = selected < items.size() - 1 ? selected + 1 : 0;
        }
        refresh();
    }

    public void draw(Graphics g, int x, int y) {
        g.setClip(0, 0, 176, 208);
        int row = y + scroll;
        int i = offset;
        // Only whole rows are drawn. i ends at the first entry left out, which the down arrow
        // below depends on.
        for (; i < items.size() && row + rowHeight() <= bottom(); i++) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (i == selected) {
                g.setColor(0x203850);
                g.fillRect(8, row, 160, rowHeight() - 1);
                g.setColor(0xFFE080);
                // drawRect covers w + 1 by h + 1 pixels, so 159 and rowHeight() - 2 outline
                // exactly the filled area.
                g.drawRect(8, row, 159, rowHeight() - 2);
            }
            TextRenderer.dimmed = !item.enabled;
            TextRenderer.drawText(item.text(), x, row + 2, 1, 0, g, flags | Graphics.TOP);
            // Reset after each entry so later text is not drawn grey.
            TextRenderer.dimmed = false;
            row += rowHeight();
        }
        // arrows on the first and last row when entries lie above or below the view
        if (offset > 0) {
            g.drawImage(MainCanvas.menuImages[6], 166, y + scroll + 2, Graphics.TOP | Graphics.RIGHT);
        }
        if (i < items.size()) {
            g.drawImage(MainCanvas.menuImages[7], 166, row - 3, Graphics.BOTTOM | Graphics.RIGHT);
        }
        MainCanvas.drawSoftKeys(g, 3, this == MainCanvas.mainMenu ? 2
                : this == MainCanvas.languageMenu && parent != MainCanvas.optionsMenu ? -100 : 0);
    }
}
