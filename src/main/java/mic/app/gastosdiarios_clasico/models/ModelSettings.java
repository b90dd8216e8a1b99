/*
 * Describes one entry of a settings list, either a full item with index, icon, title and details
 * or a header with only index and title. The two-argument constructor marks the header and leaves
 * icon and details at zero.
 */
package mic.app.gastosdiarios_clasico.models;

public class ModelSettings {
    private final int index, title;
    private final boolean isHeader;
    private int icon, details;

    public ModelSettings(int index, int icon, int title, int details) {
        this.index = index;
        this.icon = icon;
        this.title = title;
        this.details = details;
        this.isHeader = false;
    }

    public ModelSettings(int index, int title) {
        this.index = index;
        this.title = title;
        this.isHeader = true;
    }

    // getters
    public int getIndex() {
        return index;
    }

    public int getIcon() {
        return icon;
    }

    public int getTitle() {
        return title;
    }

    public int getDetails() {
        return details;
    }

    public boolean isHeader() {
        return isHeader;
    }
}
