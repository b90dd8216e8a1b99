package mic.app.gastosdiarios_clasico.models;

/**
 * One entry of a single-choice list: its text and whether it is the current choice.
 */
public class ModelSimpleText {
    private final String text;
    private final boolean isChecked;

    public ModelSimpleText(String text, boolean isChecked) {
        this.text = text;
        this.isChecked = isChecked;
    }

    // getters
    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return isChecked;
    }
}
