package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * One row per category of table_categories, with the category's _id as the row id. Rows marked
 * selected (multi-select mode) get the highlighted cell background. With all accounts listed, the
 * same name appears once per account, so each row also shows its account.
 */
public class AdapterEditCategories extends CursorAdapter {

    private final static int LAYOUT_RESOURCE = R.layout.row_edit_category;

    private final Database database;
    private final IconFactory iconFactory;

    private boolean isAllAccounts = false;

    public AdapterEditCategories(Context context, Cursor cursor, Database database,
                                 IconFactory iconFactory) {
        super(context, cursor, 0);
        this.database = database;
        this.iconFactory = iconFactory;
    }

    /**
     * Takes effect on the next bind, so it is set before the new cursor is handed in.
     */
    public void setAllAccounts(boolean isAllAccounts) {
        this.isAllAccounts = isAllAccounts;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(LAYOUT_RESOURCE, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        ImageView imageCategory = view.findViewById(R.id.imageCategory);
        TextView textCategory = theme.setRowText(R.id.textCategory);
        TextView textAccount = theme.setRowText(R.id.textAccount);

        // A category saved with no icon is stored as "empty_image", which IconFactory shows blank.
        imageCategory.setImageResource(iconFactory.getCategoryResource(database.getString(cursor, "icon")));

        textCategory.setText(database.getString(cursor, "category"));
        textAccount.setText(database.getString(cursor, "account"));
        textAccount.setVisibility(isAllAccounts ? View.VISIBLE : View.GONE);

        // Both states are set, so a recycled row never keeps another row's highlight.
        view.setBackgroundResource(database.getBoolean(cursor, "selected") ?
                theme.getCellSundayResource() : 0);
    }
}
