/*
 * Turns a cursor over accounts into list rows. The list calls newView to inflate a row_account
 * layout only when it has no row to reuse, then calls bindView for each position. bindView reads
 * the current cursor row's columns through the Database helpers and fills in the icon, name,
 * detail and balance. The balance text also needs the account's symbol, which bindView looks up in
 * the database by account name on every bind, so that lookup runs once per visible row each time
 * the list redraws.
 */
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
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * One row per account of table_accounts: its icon, name, description and balance in its own
 * currency. The row id is the account's _id, and the adapter keeps the caller's cursor, so a click
 * leaves that cursor on the clicked account.
 */
public class AdapterAccounts extends CursorAdapter {

    private final static int LAYOUT_RESOURCE = R.layout.row_account;

    private final Database database;
    private final Currency currency;
    private final IconFactory iconFactory;

    public AdapterAccounts(Context context, Cursor cursor, Database database, Currency currency,
                           IconFactory iconFactory) {
        // Flags 0 turn off auto-requery and the content observer, so the list shows new data only
        // after the caller changes the cursor.
        super(context, cursor, 0);
        this.database = database;
        this.currency = currency;
        this.iconFactory = iconFactory;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflating against the parent with attachToRoot false keeps the layout's own size
        // parameters and leaves attaching the row to the list.
        return LayoutInflater.from(context).inflate(LAYOUT_RESOURCE, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // A Theme is built on every bind, so recycled rows get the row text style again too.
        Theme theme = new Theme(context, view);
        ImageView imageAccount = view.findViewById(R.id.imageAccount);
        TextView textAccount = theme.setRowText(R.id.textAccount);
        TextView textDetail = theme.setRowText(R.id.textDetail);
        TextView textBalance = theme.setRowText(R.id.textBalance);

        String account = database.getString(cursor, "account");
        String isoCode = database.getString(cursor, "iso_code");
        double balance = database.getDouble(cursor, "balance");

        imageAccount.setImageResource(iconFactory.getAccountResource(database.getString(cursor, "icon")));
        textAccount.setText(account);
        textDetail.setText(database.getString(cursor, "detail"));
        textBalance.setText(currency.format(balance, isoCode, database.getSymbolFromAccount(account)));
    }
}
