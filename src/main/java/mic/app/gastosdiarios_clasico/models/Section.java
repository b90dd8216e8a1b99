package mic.app.gastosdiarios_clasico.models;

import java.util.List;

/**
 * One titled group of icons in the icon gallery (a purchased pack, or the free icons).
 */
public class Section {
    private final String title;
    private final List<ModelIcon> list;

    public Section(String title, List<ModelIcon> list) {
        this.title = title;
        this.list = list;
    }

    // getters
    public String getTitle() {
        return title;
    }

    public List<ModelIcon> getList() {
        return list;
    }
}
