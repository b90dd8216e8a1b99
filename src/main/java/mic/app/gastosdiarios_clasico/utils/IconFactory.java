package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.ModelIconStore;
import mic.app.gastosdiarios_clasico.models.Section;

/**
 * The icons of categories and accounts. The database keeps an icon by name, and this class maps
 * the name to its drawable. Free icons come with the app; the packs are sold in the store, and a
 * pack's product id is also the preference key of its purchased flag.
 */
public class IconFactory {

    private static final String[] CATEGORY_NAMES = {"symbol_10", "cat_salary", "cat_business",
            "cat_gift", "cat_interest", "cat_others", "cat_food", "cat_transport", "cat_home",
            "cat_health", "cat_education", "cat_clothing", "cat_entertainment", "cat_services"};
    private static final int[] CATEGORY_ICONS = {R.drawable.symbol_10, R.drawable.cat_salary,
            R.drawable.cat_business, R.drawable.cat_gift, R.drawable.cat_interest,
            R.drawable.cat_others, R.drawable.cat_food, R.drawable.cat_transport,
            R.drawable.cat_home, R.drawable.cat_health, R.drawable.cat_education,
            R.drawable.cat_clothing, R.drawable.cat_entertainment, R.drawable.cat_services};

    private static final String[] ACCOUNT_NAMES = {"cash", "acc_bank", "acc_credit_card", "acc_savings"};
    private static final int[] ACCOUNT_ICONS = {R.drawable.cash, R.drawable.acc_bank,
            R.drawable.acc_credit_card, R.drawable.acc_savings};

    // Store packs: product id, title and icons; the first icon is the pack's image
    private static final String[] PACK_IDS = {"icon_pack_streaming", "icon_pack_travel"};
    private static final int[] PACK_TITLES = {R.string.pack_streaming, R.string.pack_travel};
    private static final String[][] PACK_NAMES = {
            {"streaming_01", "streaming_02", "streaming_03"},
            {"travel_01", "travel_02", "travel_03"}};
    private static final int[][] PACK_ICONS = {
            {R.drawable.streaming_01, R.drawable.streaming_02, R.drawable.streaming_03},
            {R.drawable.travel_01, R.drawable.travel_02, R.drawable.travel_03}};

    private final Context context;
    private final SharedPreferences preferences;

    public IconFactory(Context context) {
        this.context = context;
        preferences = new Functions(context).getSharedPreferences();
    }

    /**
     * A new list each call, since callers change the purchased flags.
     */
    public List<ModelIconStore> getListIconPack() {
        List<ModelIconStore> list = new ArrayList<>();
        for (int i = 0; i < PACK_IDS.length; i++) {
            list.add(new ModelIconStore(PACK_IDS[i], PACK_TITLES[i], PACK_ICONS[i][0],
                    preferences.getBoolean(PACK_IDS[i], false)));
        }
        return list;
    }

    /**
     * One section per purchased pack, in a list that callers append to.
     */
    public List<Section> getSectionsFromPurchasedPacks() {
        List<Section> list = new ArrayList<>();
        for (int i = 0; i < PACK_IDS.length; i++) {
            if (preferences.getBoolean(PACK_IDS[i], false)) {
                list.add(new Section(context.getString(PACK_TITLES[i]), getList(PACK_NAMES[i], PACK_ICONS[i])));
            }
        }
        return list;
    }

    public List<ModelIcon> getListCategoryModel() {
        return getList(CATEGORY_NAMES, CATEGORY_ICONS);
    }

    public List<ModelIcon> getListAccountModel() {
        return getList(ACCOUNT_NAMES, ACCOUNT_ICONS);
    }

    /**
     * Unknown names, such as "empty_image", give the blank icon.
     */
    public int getCategoryResource(String name) {
        return getResource(name, CATEGORY_NAMES, CATEGORY_ICONS, R.drawable.category_empty);
    }

    public int getAccountResource(String name) {
        return getResource(name, ACCOUNT_NAMES, ACCOUNT_ICONS, R.drawable.cash);
    }

    private List<ModelIcon> getList(String[] names, int[] icons) {
        List<ModelIcon> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            list.add(new ModelIcon(names[i], icons[i]));
        }
        return list;
    }

    /**
     * Looks in the given icons, then in every pack: an icon already chosen keeps showing even if
     * its pack is no longer owned.
     */
    private int getResource(String name, String[] names, int[] icons, int defaultIcon) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return icons[i];
        }
        for (int p = 0; p < PACK_NAMES.length; p++) {
            for (int i = 0; i < PACK_NAMES[p].length; i++) {
                if (PACK_NAMES[p][i].equals(name)) return PACK_ICONS[p][i];
            }
        }
        return defaultIcon;
    }
}
