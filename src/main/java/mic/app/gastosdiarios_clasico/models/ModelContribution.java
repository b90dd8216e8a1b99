package mic.app.gastosdiarios_clasico.models;

/**
 * One line of the contributors list.
 */
public class ModelContribution {
    private final String text;

    public ModelContribution(String text) {
        this.text = text;
    }

    // getters
    public String getText() {
        return text;
    }
}
