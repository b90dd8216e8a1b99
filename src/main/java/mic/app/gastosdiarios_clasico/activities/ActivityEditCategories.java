/*
 * Lets the user browse, add, rename, re-icon, delete, select, copy and bulk-delete rows of
 * table_categories, either for one account or for all accounts, split by sign into income (+) and
 * expense (-). Every change writes to Database and then calls updateAdapter, which rebuilds the
 * list from getCursor using the shared fields accountName and index, so those two fields decide
 * what is shown. A tap first stores the row id in pointer, and the dialogs and database helpers
 * then act on that row. A long tap enters select mode. In that mode taps toggle each row's
 * selected flag, and the toolbar swaps to copy, delete and undo actions that work over every
 * selected row of the current cursor.
 */
package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterEditCategories;
import mic.app.gastosdiarios_clasico.adapters.AdapterGallerySectioned;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.adapters.AdapterListAccounts;
import mic.app.gastosdiarios_clasico.adapters.ItemClickSupport;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.models.Section;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.IconFactory;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Allows the user to edit their categories
 */

public class ActivityEditCategories extends Activity {

    /**
     * Log tag, used only by the long-click handler when it refuses a selection.
     */
    private static final String TAG = "ICON_STORE";
    /**
     * Positions in the action menu built by showDialogMenu; the switch there maps a tapped menu
     * position straight to these values.
     */
    private static final int CATEGORY_EDIT = 0;
    private static final int CATEGORY_DELETE = 1;
    private static final int CATEGORY_ICON_REMOVE = 2;
    private static final int CATEGORY_CHANGE_ICON = 3;
    /**
     * Values of index: getSign turns 0 into "+" and any other value into "-", and the value is
     * persisted under fragment_categories_list.
     */
    private static final int CATEGORIES_FOR_INCOME = 0;
    private static final int CATEGORIES_FOR_EXPENSE = 1;
    /**
     * Modes for showDialogAccounts(TextView, int). NORMAL adds the all-accounts entry and switches
     * the screen's account; SHORT drops the current account and only fills in the button text.
     */
    private static final int GET_ACCOUNT_NORMAL = 0;
    private static final int GET_ACCOUNT_SHORT = 1;
    /**
     * Income/expense tab currently shown; getSign reads it for every query and write.
     */
    private int index;
    private AdapterEditCategories adapter;
    private Database database;
    private Functions functions;
    private IconFactory iconFactory;
    private PurchaseManager purchaseManager;
    private CustomDialog customDialog;
    private Theme theme;
    private SharedPreferences preferences;
    private ImageView imageCategory;
    private ImageButton buttonAdd;
    private ImageButton buttonCopy;
    private ImageButton buttonDelete;
    private ImageButton buttonUndo;
    private Button spinnerAccount;
    private TextView textSelectIncome;
    private TextView textSelectExpense;
    /**
     * Row id (_id) of the category being acted on. It is set from the list item id on each tap and
     * to 0 for a new category. getCategory, remove, delete, selectCategory and the icon gallery
     * all read it.
     */
    private int pointer;
    /**
     * Icon chosen in the edit dialog. iconName is what gets stored in the icon column;
     * iconResource is the drawable shown as a preview and put in preferences for new rows.
     */
    private int iconResource;
    private String iconName;
    /**
     * Name before editing, used by updateRecords to find the rows in other tables that still carry
     * it.
     */
    private String oldCategory;
    /**
     * Account whose categories are listed, or the all-accounts label. accountEdit is the separate
     * account picked inside the edit dialog, so changing it there never changes the list.
     */
    private String accountName;
    private String accountEdit;
    /**
     * When true, item taps toggle selection instead of opening the action menu.
     */
    private boolean selectMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_categories);

        // Helpers are created first because every step below uses at least one of them.
        functions = new Functions(this);
        customDialog = new CustomDialog(this);
        database = new Database(this);
        iconFactory = new IconFactory(this);
        purchaseManager = new PurchaseManager(this);
        preferences = functions.getSharedPreferences();

        // Get selected account, or the add form's account when the form opened this screen
        accountName = preferences.getBoolean("hide_tab_layout", false) ?
                preferences.getString("account_name", database.getFirstSelectedAccount()) :
                database.getFirstSelectedAccount();
        // Last shown tab, defaulting to expense when nothing has been stored.
        index = preferences.getInt("fragment_categories_list", CATEGORIES_FOR_EXPENSE);

        theme = new Theme(this, findViewById(android.R.id.content));
        theme.setRelativeLayoutMain(R.id.relativeLayoutMain);
        theme.setToolbarImage(R.id.imageTitle);
        theme.setToolbarTitle(R.id.textTitle);
        theme.setTextView(R.id.text1);
        ImageButton imageHome = findViewById(R.id.imageTitle);
        imageHome.setOnClickListener(view -> onBackPressed());

        // The buttons must be assigned before setSelectMode runs below, because it changes their
        // visibility.
        buttonAdd = theme.setImageButton(R.id.buttonAdd);
        buttonCopy = theme.setImageButton(R.id.buttonCopy);
        buttonDelete = theme.setImageButton(R.id.buttonDelete);
        buttonUndo = theme.setImageButton(R.id.buttonUndo);

        spinnerAccount = theme.setSpinner(R.id.spinnerAccount);

        LinearLayout layoutTabs = findViewById(R.id.layoutTabs);
        layoutTabs.setBackgroundResource(theme.getCellNormalResource());
        textSelectIncome = theme.setTextView(R.id.textSelectIncome);
        textSelectExpense = theme.setTextView(R.id.textSelectExpense);

        // With the tabs hidden the user cannot switch sign, so the stored index alone decides
        // between income and expense.
        if (preferences.getBoolean("hide_tab_layout", false)) {
            layoutTabs.setVisibility(View.GONE);
        }

        // Populate adapter
        ListView listCategories = theme.setListView(R.id.listCategories);
        // The adapter has to exist before unSelectAllCategories and setSelectCategories run, since
        // both call updateAdapter, which uses it.
        Cursor cursor = getCursor();
        adapter = new AdapterEditCategories(this, cursor, database, iconFactory);
        listCategories.setAdapter(adapter);

        spinnerAccount.setText(accountName);

        // Start outside select mode with no row flagged, then highlight and load the saved tab.
        setSelectMode(false);
        unSelectAllCategories();
        setSelectCategories(index);

        buttonAdd.setOnClickListener(view -> showDialogEdit(true));
        buttonCopy.setOnClickListener(view -> showDialogCopy());
        buttonDelete.setOnClickListener(view -> showDialogDelete());
        // Undo leaves select mode and clears every flag set so far.
        buttonUndo.setOnClickListener(view -> {
            setSelectMode(false);
            unSelectAllCategories();
        });

        spinnerAccount.setOnClickListener(v -> showDialogAccounts(spinnerAccount, GET_ACCOUNT_NORMAL));
        textSelectIncome.setOnClickListener(v -> setSelectCategories(CATEGORIES_FOR_INCOME));
        textSelectExpense.setOnClickListener(v -> setSelectCategories(CATEGORIES_FOR_EXPENSE));

        // The list item id l is taken as the category _id; every later query filters on _id equal
        // to pointer.
        listCategories.setOnItemClickListener((adapterView, view, i, l) -> {
            pointer = (int) l;
            if (selectMode) {
                selectCategory();
            } else {
                showDialogMenu(view);
            }
        });

        // Selection, and so copy and bulk delete, is offered only with a license. Without one, the
        // account picker row is hidden and the screen stays on the account chosen above.
        if (purchaseManager.isLicensed()) {
            listCategories.setOnItemLongClickListener((adapterView, view, i, l) -> {
                pointer = (int) l;
                // Selection is refused while the all-accounts view is shown, so selection only
                // starts inside a single account.
                if (accountName.equals(getString(R.string.account_all))) {
                    Log.e(TAG, "Selection is not possible!");
                } else {
                    setSelectMode(true);
                    selectCategory();
                }
                return true;
            });
        } else {
            View layoutAccount = findViewById(R.id.layoutAccount);
            layoutAccount.setVisibility(View.GONE); // Accounts are disabled
        }

        // The icon store opens with a bottom_in/fade_out transition.
        Button buttonIconStore = theme.setButton(R.id.buttonIconStore);
        buttonIconStore.setOnClickListener(view -> {
            Intent intent = new Intent(ActivityEditCategories.this, ActivityStore.class);
            startActivity(intent);
            overridePendingTransition(R.anim.bottom_in, R.anim.fade_out);
        });
    }

    private void setSelectCategories(int index) {

        // Highlights the chosen label with the Sunday cell background and clears the other one. It
        // then stores the index so the next visit opens on the same tab, and reloads the list for
        // the new sign. A value other than 0 or 1 highlights neither label but is still stored.
        this.index = index;
        if (this.index == CATEGORIES_FOR_INCOME) {
            textSelectIncome.setBackgroundResource(theme.getCellSundayResource());
            textSelectExpense.setBackgroundResource(0);
        }
        if (this.index == CATEGORIES_FOR_EXPENSE) {
            textSelectExpense.setBackgroundResource(theme.getCellSundayResource());
            textSelectIncome.setBackgroundResource(0);
        }

        preferences.edit().putInt("fragment_categories_list", this.index).apply();
        updateAdapter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // An analytics object is constructed on each resume; its constructor is the only call
        // made.
        new SetAnalytics(this);
    }

    /**
     * Set select mode
     *
     * @param selectMode TRUE or FALSE
     */
    private void setSelectMode(boolean selectMode) {

        this.selectMode = selectMode;
        // Entering select mode hides Add and shows Delete and Undo, plus Copy on a PRO screen
        // only. The account spinner is disabled meanwhile, so the list, and with it the set of
        // selected rows the bulk actions read, cannot switch accounts.
        if (selectMode) {
            buttonAdd.setVisibility(View.GONE);
            if (functions.isScreenPRO()) {
                buttonCopy.setVisibility(View.VISIBLE);
            }
            buttonDelete.setVisibility(View.VISIBLE);
            buttonUndo.setVisibility(View.VISIBLE);
            spinnerAccount.setEnabled(false);
        } else {
            buttonAdd.setVisibility(View.VISIBLE);
            buttonCopy.setVisibility(View.GONE);
            buttonDelete.setVisibility(View.GONE);
            buttonUndo.setVisibility(View.GONE);
            spinnerAccount.setEnabled(true);
        }
    }

    private void unSelectAllCategories() {

        // Writes 0 into the selected column with an empty selection argument, then redraws so the
        // list reflects the cleared flags.
        database.update("table_categories", "selected", "0", "");
        updateAdapter();
    }

    /**
     * Show dialog with account list
     *
     * @param button view selected
     * @param what   name requested
     */
    private void showDialogAccounts(TextView button, int what) {

        // Read accounts
        List<ModelAccounts> listAccounts = database.getListRowAccounts(accountName);

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        final ListView listView = customDialog.setListViewDialog(R.id.listView);

        // NORMAL appends the all-accounts choice at the end of the list.
        if (what == GET_ACCOUNT_NORMAL) {
            // Add option for all accounts
            String name = getString(R.string.account_all);
            listAccounts.add(new ModelAccounts(name, R.drawable.acc_cards, false));
        }

        // SHORT serves as a copy target. The account being copied from is removed so it cannot be
        // chosen, and search returns -1 if that account is not in the list.
        if (what == GET_ACCOUNT_SHORT) {
            // Remove the selected account
            int pointer = search(listAccounts);
            if (pointer > -1) {
                listAccounts.remove(pointer);
            }
        }

        listView.setAdapter(new AdapterListAccounts(this, functions.isTablet(), listAccounts));
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            ModelAccounts item = listAccounts.get(i);
            // In NORMAL mode the pick becomes the screen's account and the list reloads. In SHORT
            // mode only the button text changes, and showDialogCopy reads it back on OK.
            if (what == GET_ACCOUNT_NORMAL) {
                accountName = item.getAccount();
                button.setText(accountName);
                updateAdapter();
            } else {
                button.setText(item.getAccount());
            }
            dialog.dismiss();
        });
    }

    private int search(List<ModelAccounts> listAccounts) {

        // Linear scan for accountName by exact equality. It returns the first matching position,
        // or -1 when nothing matches or the list is empty. Example: accounts [Cash, Bank] with
        // accountName Bank gives 1.
        int index = -1;
        if (!listAccounts.isEmpty()) {
            for (int i = 0; i < listAccounts.size(); i++) {
                ModelAccounts account = listAccounts.get(i);
                if (accountName.equals(account.getAccount())) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Show edit mode
     *
     * @param view view touched
     */
    private void showDialogMenu(View view) {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);

        // The switch below reaches the remove and change-icon actions at positions 2 and 3 only
        // when getListActions(false) yields two entries ahead of them.
        List<ModelImageText> listActions = functions.getListActions(false);
        listActions.add(new ModelImageText(getString(R.string.remove_icon), R.drawable.option_remove_icon));
        listActions.add(new ModelImageText(getString(R.string.change_icon), R.drawable.option_change_icon));

        final ListView listView = customDialog.setListViewDialog(R.id.listView);
        listView.setAdapter(new AdapterImageText(this, functions.isTablet(), listActions, true));
        listView.setOnItemClickListener((adapterView, view1, i, l) -> {
            switch (i) {
                case CATEGORY_EDIT:
                    showDialogEdit(false);
                    break;
                case CATEGORY_DELETE:
                    // The tapped row view is passed on so delete can animate it.
                    showDialogDelete(view);
                    break;
                case CATEGORY_ICON_REMOVE:
                    showDialogRemoveIcon();
                    break;
                case CATEGORY_CHANGE_ICON:
                    showGalleryIcons(false);
                    break;
            }
            // The menu closes after any choice, once the chosen follow-up dialog has been built.
            dialog.dismiss();
        });
    }

    /**
     * Remove icon
     */
    private void showDialogRemoveIcon() {
        // Removing of the icon is requested
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_06);

        buttonOk.setOnClickListener(view -> {
            remove();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void remove() {

        // Remove icon in categories only
        database.update("table_categories", "icon", "empty_image",
                "_id=" + "'" + pointer + "'");

        functions.toast(R.string.message_toast_01);
        updateAdapter();
    }

    /**
     * Edit category
     *
     * @param isNew TRUE is new category
     */
    private void showDialogEdit(boolean isNew) {

        // For a new category, the fields are reset, pointer becomes 0, the account defaults to the
        // listed one, and Save stays disabled until the watcher sees text. For an edit, the
        // current name, icon and account are read from row pointer through getCategory.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_edit_category, true);

        TextView textTitle = dialog.findViewById(R.id.titleDialog);
        imageCategory = dialog.findViewById(R.id.imageCategory);
        final EditText editCategory = dialog.findViewById(R.id.editCategory);
        final TextView spinnerAccount = customDialog.setSpinnerDialog(R.id.spinnerAccount);
        // Without a license the dialog's account picker is hidden, so accountEdit keeps its
        // default.
        if (!purchaseManager.isLicensed()) {
            spinnerAccount.setVisibility(View.GONE);
        }

        Button buttonSave = customDialog.setButtonDialog(R.id.buttonSave);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        if (isNew) {
            pointer = 0;
            iconName = "empty_image";
            iconResource = R.drawable.category_empty;
            editCategory.setText("");
            accountEdit = accountName;
            buttonSave.setEnabled(false);
            textTitle.setText(R.string.category_new);
        } else {
            oldCategory = getCategory(pointer, "category");
            iconName = getCategory(pointer, "icon");
            // A stored empty_image is replaced by symbol_10 as the icon name, while the preview
            // shows the empty drawable. Saving without picking another icon therefore writes
            // symbol_10.
            if (iconName.equals("empty_image")) {
                iconName = "symbol_10";
                iconResource = R.drawable.category_empty;
            } else {
                iconResource = iconFactory.getCategoryResource(iconName);
            }
            editCategory.setText(oldCategory);
            // The account comes from the row itself, which can differ from accountName when the
            // all-accounts view is listed.
            accountEdit = getCategory(pointer, "account");
            textTitle.setText(R.string.category_edit);
        }
        imageCategory.setImageResource(iconResource);
        spinnerAccount.setText(accountEdit);

        editCategory.addTextChangedListener(functions.getWatcher(editCategory, buttonSave));

        // Tapping the preview opens the gallery in edit mode, which only updates iconName,
        // iconResource and the preview; nothing is stored until Save.
        imageCategory.setOnClickListener(view -> showGalleryIcons(true));

        // This is the one-argument overload: it edits accountEdit, not the screen's account.
        spinnerAccount.setOnClickListener(view -> showDialogAccounts(spinnerAccount));

        // Save changes
        buttonSave.setOnClickListener(view -> saveCategory(isNew, editCategory, dialog));

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void saveCategory(boolean isNew, EditText editCategory, Dialog dialog) {

        String name = editCategory.getText().toString();
        name = functions.trimEnd(name);
        boolean toAllAccounts = accountEdit.equals(getString(R.string.account_all));

        // Only the first character of the name, with trailing spaces already trimmed, is tested. A
        // leading space is rejected with an attention dialog, and the edit dialog stays open.
        String letter = name.length() >= 1 ? name.substring(0, 1) : "";
        if (letter.equals(" ")) {
            customDialog.showDialog(R.string.message_attention_03, "", R.layout.dialog_attention);
            return;
        }

        // Names containing an apostrophe are rejected, because names are later placed between
        // single quotes inside where clauses built by string concatenation.
        if (name.contains("'")) {
            customDialog.showDialog(R.string.message_attention_19, "", R.layout.dialog_attention);
            return;
        }

        // Duplicates are tested by name, account and current sign; the edit branch also passes
        // pointer. Each failure returns early, leaving the dialog open for correction.
        if (isNew) {
            if (database.existCategory(name, accountEdit, getSign())) {
                customDialog.showDialog(R.string.message_exist_category, "", R.layout.dialog_attention);
                return;
            }
        } else {
            if (database.existCategory(name, accountEdit, getSign(), pointer)) {
                customDialog.showDialog(R.string.message_exist_category, "", R.layout.dialog_attention);
                return;
            }
        }

        // New rows are written with 0 as their id. With the all-accounts choice, one row is
        // written per account; otherwise a single row is written, and its name and icon resource
        // are stored in preferences.
        if (isNew) {
            if (toAllAccounts) {
                addCategoryAllAccounts(name, iconName);
            } else {
                database.writeCategory(pointer, accountEdit, name, iconName, getSign(), false);

                // Send data
                preferences.edit().putString("new_category", name).apply();
                preferences.edit().putInt("icon_category", iconResource).apply();
            }
        } else {
            // Editing under all accounts renames through updateCategories by the old name rather
            // than by writing row pointer.
            if (toAllAccounts) {
                database.updateCategories(oldCategory, name, iconName);
            } else {
                // A single-account edit rewrites row pointer. The updateRecords call that follows
                // then renames the category in the other tables, limited to that account.
                database.writeCategory(pointer, accountEdit, name, iconName, getSign(), false);
            }
            // Update tables
            updateRecords(oldCategory, name, accountEdit);
        }

        // The toast, reload and dismiss happen only after every write above has been made.
        functions.toast(R.string.message_toast_01);
        updateAdapter();

        dialog.dismiss();
    }

    /**
     * Show dialog with account list
     *
     * @param button view selected
     */
    private void showDialogAccounts(TextView button) {

        // Read accounts
        List<ModelAccounts> listAccounts = database.getListRowAccounts(accountEdit);

        // The all-accounts entry is offered unconditionally here, and it is marked selected when
        // it equals the current accountEdit.
        String name = getString(R.string.account_all);
        boolean isSelected = accountEdit.equals(name);
        listAccounts.add(new ModelAccounts(name, R.drawable.acc_cards, isSelected));

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        final ListView listView = customDialog.setListViewDialog(R.id.listView);

        listView.setAdapter(new AdapterListAccounts(this, functions.isTablet(), listAccounts));
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            ModelAccounts item = listAccounts.get(i);
            // The pick is kept in accountEdit for saveCategory; accountName and the list are
            // untouched.
            accountEdit = item.getAccount();
            button.setText(accountEdit);
            dialog.dismiss();
        });
    }

    /**
     * Shows a dialog window whit icons
     *
     * @param isForEdit is for edition
     */
    private void showGalleryIcons(boolean isForEdit) {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_gallery, true);

        // Sections from purchased packs come first and the free pack is appended last; the grid
        // below shows five icons per row.
        List<Section> listSections = iconFactory.getSectionsFromPurchasedPacks();
        listSections.add(new Section(getString(R.string.pack_free), iconFactory.getListCategoryModel()));

        RecyclerView recyclerView = customDialog.setRecyclerViewDialog(R.id.recyclerView);
        RecyclerView.LayoutManager manager = new GridLayoutManager(this, 5);
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        AdapterGallerySectioned adapterGallery = new AdapterGallerySectioned(this, listSections, recyclerView);
        recyclerView.setAdapter(adapterGallery);

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener((recyclerView1, position, v) -> {
            // The tapped position is resolved through the sectioned adapter's getItem.
            ModelIcon modelIcon = adapterGallery.getItem(position);
            iconName = modelIcon.getName();
            iconResource = modelIcon.getResource();
            // In edit mode the choice waits for Save. From the action menu it is written to row
            // pointer at once, and the list reloads.
            if (isForEdit) {
                imageCategory.setImageResource(iconResource);
            } else {
                // Save the name of icon
                database.update("table_categories", "icon", iconName,
                        "_id=" + "'" + pointer + "'");
                updateAdapter();
            }
            dialog.dismiss();
        });
    }

    /**
     * Update records in all tables
     *
     * @param nameOld       old name
     * @param nameNew       new name
     * @param accountEdited account edited
     */
    private void updateRecords(String nameOld, String nameNew, String accountEdited) {

        String where = "";
        // Builds an optional account filter. Example: nameOld Food, nameNew Meals and account Cash
        // give category='Food' AND account='Cash'. For the all-accounts label the filter is empty,
        // so every row named Food is renamed.
        if (!accountEdited.equals(getString(R.string.account_all))) {
            where = " AND " + "account=" + "'" + accountEdited + "'";
        }

        // The same rename is applied to movements, budgets, automatics and records, so they keep
        // matching the category by name.
        database.update("table_movements", "category", nameNew,
                "category=" + "'" + nameOld + "'" + where);

        database.update("table_budgets", "category", nameNew,
                "category=" + "'" + nameOld + "'" + where);

        database.update("table_automatics", "category", nameNew,
                "category=" + "'" + nameOld + "'" + where);

        database.update("table_records", "category", nameNew,
                "category=" + "'" + nameOld + "'" + where);
    }

    /**
     * Returns the category name
     *
     * @param pointer pointer in tables
     * @param field   field name in table
     * @return name of category
     */
    private String getCategory(int pointer, String field) {

        // Reads one column of row pointer and also requires the current sign. When no row matches
        // it returns an empty string; the cursor is closed before returning.
        String category = "";
        String selection = "_id=" + "'" + pointer + "'" + " AND " +
                "sign=" + "'" + getSign() + "'";

        Cursor cursor = database.getCursorWhere("table_categories",
                field, selection, "");

        if (cursor.moveToFirst()) {
            category = cursor.getString(0);
        }
        cursor.close();
        return category;
    }

    /**
     * Shows a dialog window when a category is going to be removed
     *
     * @param view view
     */
    private void showDialogDelete(View view) {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_01);

        // The confirm dialog closes first, then delete runs and animates the row.
        buttonOk.setOnClickListener(view1 -> {
            dialog.dismiss();
            delete(view);
        });

        buttonCancel.setOnClickListener(view12 -> dialog.dismiss());
    }

    /**
     * Delete the selected category
     *
     * @param view view touched
     */
    private void delete(View view) {

        // Notify that a category was deleted
        preferences.edit().putString("new_category", "delete_category").apply();

        // Removes only the category row; rows in other tables that carry its name are not changed
        // here.
        database.delete("table_categories", "_id=" + "'" + pointer + "'");

        functions.toast(R.string.message_toast_02);

        // Start animation
        view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.delete));

        // Pause to play animation
        new Handler(Looper.getMainLooper()).postDelayed(() -> updateAdapter(), functions.getAnimationDelay());
    }

    private void selectCategory() {

        // Reads row pointer and flips its selected flag through the database helpers; nothing
        // happens if the row is missing. The local pointer inside shadows the field with the id
        // read back from the row.
        Cursor cursor = database.getCursorWhere("table_categories", "*",
                "_id" + "=" + "'" + pointer + "'", "");

        if (cursor.moveToFirst()) {
            int pointer = database.getInteger(cursor, "_id");
            boolean isSelected = database.getBoolean(cursor, "selected");
            if (isSelected) {
                database.unSelectCategory(pointer);
            } else {
                database.selectCategory(pointer);
            }
            updateAdapter();
        }
        cursor.close();
    }

    /**
     * Show a dialog to copy the selected categories to another account
     */
    private void showDialogCopy() {

        // When nothing is selected, getSelectedItems shows its own warning and returns empty, so
        // no copy dialog opens.
        String text = getSelectedItems();
        if (text.isEmpty()) return;

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_paste, true);

        Button buttonTarget = customDialog.setSpinnerDialog(R.id.buttonTarget);
        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);
        customDialog.setTextDialog(R.id.text1);

        textBody.setText(text);

        // Something was selected and is shown
        buttonTarget.setOnClickListener(view -> showDialogAccounts(buttonTarget, GET_ACCOUNT_SHORT));

        buttonOk.setOnClickListener(view -> {
            String account = buttonTarget.getText().toString();
            // A target button still showing the placeholder text means no account was picked, so
            // OK is refused and the dialog stays open.
            if (account.equals(getString(R.string.spinner_text))) {
                customDialog.showDialog(R.string.message_attention_17, "", R.layout.dialog_attention);
                return;
            }
            copyItems(account);
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Show a dialog delete items
     */
    private void showDialogDelete() {

        // Same guard as in the copy dialog: with no selection only the warning appears.
        String text = getSelectedItems();
        if (text.isEmpty()) return;

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // The message is the question, a blank line, then the comma-separated list of names.
        String message = getString(R.string.message_question_11) + " " + "\n" + " " + "\n" + text;
        textBody.setText(message);

        buttonOk.setOnClickListener(view -> {
            deleteItems();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Returns selected items in a String larger than one is separated by comma
     *
     * @return String
     */
    private String getSelectedItems() {

        // Walks the current cursor (current account and sign), counting rows with selected set and
        // appending each name followed by ", ".
        Cursor cursor = getCursor();

        int cont = 0;
        String category;
        StringBuilder listCategories = new StringBuilder();

        if (cursor.moveToFirst()) {
            do {
                boolean isSelected = database.getBoolean(cursor, "selected");
                if (isSelected) {
                    cont = cont + 1;
                    category = database.getString(cursor, "category");
                    listCategories.append(category).append(", ");
                }
            } while (cursor.moveToNext());
            cursor.moveToFirst();
        }

        cursor.close();
        String text = "";
        if (cont == 0) {
            customDialog.showDialog(R.string.message_attention_30, "", R.layout.dialog_attention);
        } else if (cont > 0) {
            // Drops the trailing separator. Example: with Food and Rent selected, the builder
            // holds "Food, Rent, " of length 12, and substring(0, 10) gives "Food, Rent".
            text = listCategories.substring(0, listCategories.length() - 2);
        }

        return text;
    }

    /**
     * Copy selected items to account selected
     *
     * @param accountName account selected
     */
    private void copyItems(String accountName) {

        // Copies each selected row of the current view that the target account lacks, judged by
        // the same name and sign. Each copy keeps its icon and sign and is written with id 0;
        // names already present are skipped without notice.
        Cursor cursor = getCursor();
        int cont = 0;
        if (cursor.moveToFirst()) {
            do {
                String category = database.getString(cursor, "category");
                String icon = database.getString(cursor, "icon");
                String sign = database.getString(cursor, "sign");
                if (database.getBoolean(cursor, "selected")
                        && !database.existCategory(category, accountName, getSign())) {
                    cont = cont + 1;
                    database.writeCategory(0, accountName, category, icon, sign, false);
                }
            } while (cursor.moveToNext());
        } else {
            customDialog.showDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
        cursor.close();

        // Afterwards the screen switches to the target account, clears every flag and leaves
        // select mode, so the user sees the copies next.
        this.accountName = accountName;
        spinnerAccount.setText(accountName);

        unSelectAllCategories();
        setSelectMode(false);
        updateAdapter();

        // The toast appears only when at least one row was written.
        if (cont > 0) {
            functions.toast(R.string.message_toast_01);
        }
    }

    /**
     * Deleted selected items
     */
    private void deleteItems() {

        // Deletes by _id each row flagged selected in the current view, then leaves select mode
        // and reloads. The toast appears only if something was removed.
        Cursor cursor = getCursor();
        int cont = 0;
        if (cursor.moveToFirst()) {
            do {
                int pointer = database.getInteger(cursor, "_id");
                boolean isSelected = database.getBoolean(cursor, "selected");
                if (isSelected) {
                    cont = cont + 1;
                    database.delete("table_categories", "_id=" + "'" + pointer + "'");
                }
            } while (cursor.moveToNext());
        } else {
            customDialog.showDialog(R.string.message_attention_23, "", R.layout.dialog_attention);
        }
        cursor.close();

        setSelectMode(false);
        updateAdapter();

        if (cont > 0) {
            functions.toast(R.string.message_toast_02);
        }
    }

    private void addCategoryAllAccounts(String name, String icon) {

        // Writes one new row with id 0 for each account returned by getListAccounts, under the
        // current sign.
        List<String> listAccounts = database.getListAccounts();
        for (String accountName : listAccounts) {
            database.writeCategory(0, accountName, name, icon, getSign(), false);
        }
    }

    private void updateAdapter() {

        // Tells the adapter whether rows from several accounts are mixed, then swaps in a fresh
        // cursor for the current account and sign.
        boolean isAllAccounts = accountName.equals(getString(R.string.account_all));
        adapter.setAllAccounts(isAllAccounts);
        adapter.changeCursor(getCursor());
    }

    /**
     * Get suitable cursor according attributes
     *
     * @return cursor
     */
    private Cursor getCursor() {

        String sign = getSign();
        // The all-accounts view filters by sign only; otherwise the filter is account and sign.
        // Both sort by category then account, so the same name in several accounts sits together.
        if (accountName.equals(getString(R.string.account_all))) {
            return database.getCursorWhere("table_categories", "*",
                    "sign" + "=" + "'" + sign + "'", "category, account");
        } else {
            return database.getCursorWhere("table_categories", "*",
                    "account" + "=" + "'" + accountName + "'" + " AND " +
                            "sign" + "=" + "'" + sign + "'", "category, account");
        }
    }

    private String getSign() {

        // Example: index 0 gives "+" for income; 1, or any other value, gives "-".
        return index == CATEGORIES_FOR_INCOME ? "+" : "-";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide transition is applied after the activity finishes.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed through onBackPressed so the transition plays; false is returned for
        // every key, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return false;
    }
}
