package app.core;

/**
 * The core's edit state: a window of the text starting at offset, caret, selection and composing
 * range as absolute positions, the field's input settings, and its bounds in density units.
 */
public final class EditState {
    public boolean active;
    public String text = "";
    public long offset;
    public long caret;
    public long selectionStart;
    public long selectionEnd;
    public long composingStart = -1;
    public long composingEnd = -1;
    public long textLength;
    public String inputType = "";
    public String capitalization = "";
    public String autoCorrect = "";
    public String autofillHint = "";
    public String enterKeyHint = "";
    public boolean password;
    public boolean multiline;
    public boolean sensitive;
    public double left;
    public double top;
    public double width;
    public double height;
}
