package mic.app.gastosdiarios_clasico.models;

/**
 * One icon pack of the store. id is both the store product id and the preference key that marks
 * the pack as purchased; title is a string resource and image a drawable resource.
 */
public class ModelIconStore {
    private final String id;
    private final int title, image;
    private boolean purchased;

    public ModelIconStore(String id, int title, int image, boolean purchased) {
        this.id = id;
        this.title = title;
        this.image = image;
        this.purchased = purchased;
    }

    // getters
    public String getId() {
        return id;
    }

    public int getTitle() {
        return title;
    }

    public int getImage() {
        return image;
    }

    public boolean isPurchased() {
        return purchased;
    }

    // setters
    public void setPurchased(boolean value) {
        purchased = value;
    }
}
