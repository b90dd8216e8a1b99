package mic.app.gastosdiarios_clasico.models;

/**
 * One entry of the category picker: the name, its icon, and whether it is the current choice.
 */
public class ModelCategories {
    private final String category;
    private final int resource;
    private final boolean isSelected;

    public ModelCategories(String category, int resource, boolean isSelected) {
        this.category = category;
        this.resource = resource;
        this.isSelected = isSelected;
    }

    // getters
    public String getCategory() {
        return category;
    }

    public int getResource() {
        return resource;
    }

    public boolean isSelected() {
        return isSelected;
    }
}
