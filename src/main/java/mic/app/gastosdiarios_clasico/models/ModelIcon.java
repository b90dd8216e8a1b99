package mic.app.gastosdiarios_clasico.models;

/**
 * One icon of the gallery: the name stored in the database and the drawable it stands for.
 */
public class ModelIcon {
    private final String name;
    private final int resource;

    public ModelIcon(String name, int resource) {
        this.name = name;
        this.resource = resource;
    }

    // getters
    public String getName() {
        return name;
    }

    public int getResource() {
        return resource;
    }
}
