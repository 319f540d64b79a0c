/*
 * Keypad entry of a code: the name entry with its own length limit.
 */
public final class CodeEntryForm extends NameEntryForm {

    public CodeEntryForm(int y, int length) {
        super(y);
        maxLength = length;
    }
}
