package mic.app.gastosdiarios_clasico.models;

/**
 * A list entry with an icon and a text, given either as a string resource (image, string) or as
 * plain text (text, image); note the different argument order. The other kind stays 0 or null.
 */
public class ModelImageText {
    private final int image;
    private int string;
    private String text;
    private boolean isChecked;

    public ModelImageText(int image, int string) {
        this.image = image;
        this.string = string;
    }

    public ModelImageText(String text, int image) {
        this.text = text;
        this.image = image;
    }

    // getters
    public int getImage() {
        return image;
    }

    public int getString() {
        return string;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return isChecked;
    }

    // setters
    public void setChecked(boolean value) {
        isChecked = value;
    }
}
