/*
 * One entry of a menu: a text that opens a screen, or a value to choose from a list.
 */
public final class MenuItem {

    public int value = 0;
    public boolean enabled = true;
    public int rowHeight;
    public MenuScreen target;
    int textId;
    int valueTextId = -1;
    int valueCount = 0;

    public MenuItem(int textId, MenuScreen target) {
        this.textId = textId;
        this.target = target;
        rowHeight = MenuScreen.rowHeight();
    }

    // A value selector: value v shows text valueTextId + v.
    public MenuItem(int labelId, int valueTextId, int valueCount) {
        this(labelId, null);
        this.valueTextId = valueTextId;
        this.valueCount = valueCount;
    }

    // The volume's steps above 0 show as numbers: their text ids belong to other texts.
    String text() {
        if (valueCount == 0) {
            return TextRenderer.getText(textId);
        }
        return TextRenderer.getText(textId) + ": "
                + (value > 0 && valueCount > 3 ? String.valueOf(value) : TextRenderer.getText(valueTextId + value));
    }

    // Opens the target screen; false when the entry has none.
    public boolean activate(MenuScreen from) {
        if (target == null) {
            return false;
        }
        MainCanvas.currentTab = target;
        target.enter();
        return true;
    }
}
