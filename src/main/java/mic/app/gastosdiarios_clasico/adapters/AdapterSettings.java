/*
 * Builds the fixed settings menu as a RecyclerView list of section headers and setting entries,
 * filled once in the constructor and not changed afterwards. Each entry carries one of the public
 * index constants, and the host reads it back through getIndex to learn which setting a position
 * stands for. getItemViewType separates headers from entries, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills and colours it through Theme. A single ViewHolder
 * class serves both layouts.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelSettings;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class AdapterSettings extends RecyclerView.Adapter<AdapterSettings.ViewHolder> {

    /**
     * Index constants stored in each ModelSettings. They run 0 to 21 in the same order as the add
     * calls below, so for this list getIndex(position) equals position.
     */
    public static final int HEADER_BASIC = 0;
    public static final int CATEGORIES = 1;
    public static final int CURRENCIES = 2;
    public static final int DATE_TIME = 3;
    public static final int TRANSFERS = 4;
    public static final int HEADER_APPEARANCE = 5;
    public static final int THEMES = 6;
    public static final int LANGUAGES = 7;
    public static final int HEADER_SYSTEM = 8;
    public static final int DATABASE = 9;
    public static final int PASSWORD = 10;
    public static final int DROPBOX = 11;
    public static final int NOTIFICATIONS = 12;
    public static final int DAILY_EXPENSES_4 = 13;
    public static final int HEADER_OTHERS = 14;
    public static final int CONTACT = 15;
    public static final int LICENSE = 16;
    public static final int RATE_APP = 17;
    public static final int ABOUT = 18;
    public static final int HELP = 19;
    public static final int PRIVACY_POLICY = 20;
    public static final int TERMS_OF_USE = 21;

    /**
     * View types returned by getItemViewType; they share the values 0 and 1 with HEADER_BASIC and
     * CATEGORIES but are unrelated to them.
     */
    private static final int HEADER_SECTION = 0;
    private static final int ITEM_SECTION = 1;

    private final Context context;
    private final LayoutInflater inflater;

    /**
     * Ordered model list; adapter positions are indexes into it.
     */
    private final List<ModelSettings> items = new ArrayList<>();

    public AdapterSettings(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);

        // The order of these calls is the display order. Moving a call changes the position a
        // setting occupies but not the index it reports, so callers should map positions through
        // getIndex.
        addHeader(HEADER_BASIC, R.string.settings_header_01);
        addSetting(CATEGORIES, R.drawable.settings_categories, R.string.title_categories, R.string.settings_categories);
        addSetting(CURRENCIES, R.drawable.settings_currency_format, R.string.dialog_currency_format, R.string.settings_currencies);
        addSetting(DATE_TIME, R.drawable.settings_format_date, R.string.dialog_date_format, R.string.settings_date_time);
        addSetting(TRANSFERS, R.drawable.settings_transfers, R.string.dialog_transfers, R.string.settings_transfers);

        addHeader(HEADER_APPEARANCE, R.string.settings_header_02);
        addSetting(THEMES, R.drawable.settings_change_colors, R.string.dialog_change_colors, R.string.settings_themes);
        addSetting(LANGUAGES, R.drawable.settings_languages, R.string.header_language, R.string.settings_language);

        addHeader(HEADER_SYSTEM, R.string.settings_header_03);
        addSetting(DATABASE, R.drawable.settings_database, R.string.dialog_database, R.string.settings_database);
        addSetting(PASSWORD, R.drawable.settings_padlock, R.string.dialog_password, R.string.settings_password);
        addSetting(DROPBOX, R.drawable.settings_dropbox, R.string.dropbox, R.string.settings_dropbox);
        addSetting(NOTIFICATIONS, R.drawable.settings_notifications, R.string.dialog_notifications, R.string.settings_notifications);
        addSetting(DAILY_EXPENSES_4, R.drawable.settings_daily_expenses_4, R.string.daily_expenses_4, R.string.de4_message_02);

        addHeader(HEADER_OTHERS, R.string.settings_header_04);
        addSetting(CONTACT, R.drawable.settings_contact, R.string.title_contact, R.string.settings_contact);
        addSetting(LICENSE, R.drawable.settings_pro_license, R.string.title_about_pro, R.string.settings_pro_license);
        addSetting(RATE_APP, R.drawable.settings_rate_app, R.string.dialog_rate, R.string.settings_rate);
        addSetting(ABOUT, R.drawable.settings_about_app, R.string.dialog_about, R.string.settings_about);
        addSetting(HELP, R.drawable.settings_help, R.string.title_help, R.string.settings_help);
        addSetting(PRIVACY_POLICY, R.drawable.settings_pro_license, R.string.privacy_policy, R.string.help_privacy_policy);
        addSetting(TERMS_OF_USE, R.drawable.settings_pro_license, R.string.terms_of_use, R.string.help_terms_of_user);
    }

    /**
     * Uses the two-argument ModelSettings with a title only; getItemViewType relies on its
     * isHeader flag to tell it from a setting.
     */
    private void addHeader(int index, int title) {
        items.add(new ModelSettings(index, title));
    }

    /**
     * Uses the four-argument ModelSettings for an entry with icon, title and explanation text.
     */
    private void addSetting(int index, @DrawableRes int icon, int title, int details) {
        items.add(new ModelSettings(index, icon, title, details));
    }

    /**
     * Follows List.get, so a position outside 0 to getItemCount() - 1 throws
     * IndexOutOfBoundsException.
     */
    public int getIndex(int position) {
        return items.get(position).getIndex();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // viewType comes from getItemViewType, so header positions get row_settings_header and all
        // others get row_settings.
        if (viewType == HEADER_SECTION) {
            view = inflater.inflate(R.layout.row_settings_header, parent, false);
        } else {
            view = inflater.inflate(R.layout.row_settings, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Built on each bind around the holder's root view; it supplies the colours, backgrounds
        // and padding used below.
        Theme theme = new Theme(context, holder.itemView);

        if (getItemViewType(position) == HEADER_SECTION) {
            holder.textHeader.setText(items.get(position).getTitle());
            holder.textHeader.setTextColor(theme.getSettingsHeaderTextColor());
            holder.textHeader.setBackgroundResource(theme.getSettingsHeaderBackground());
            // Padding of getDP(10) on the left and right and getDP(5) on the top and bottom.
            holder.textHeader.setPadding(theme.getDP(10), theme.getDP(5), theme.getDP(10), theme.getDP(5));
        } else {
            ModelSettings setting = items.get(position);
            holder.imageIcon.setImageResource(setting.getIcon());
            holder.textTitle.setText(setting.getTitle());
            holder.textExplanation.setText(setting.getDetails());

            int textColor = theme.getSettingsTitleTextColor();
            // Tints the icon with the title colour so the icon and title match in every theme.
            theme.changeDrawableColor(holder.imageIcon, textColor);

            holder.textTitle.setTextColor(textColor);
            holder.textExplanation.setTextColor(theme.getSettingsCommentTextColor());
            holder.layoutRow.setBackgroundResource(R.drawable.row_simple);
        }

        // Set color to the line separator
        holder.viewLine.setBackgroundColor(theme.getSettingsCommentTextColor());

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Decides both the layout and the binding branch for each position.
        return items.get(position).isHeader() ? HEADER_SECTION : ITEM_SECTION;
    }

    /**
     * Looks up every id in either layout, and findViewById gives null for an id the inflated
     * layout lacks. Header rows use only textHeader and viewLine, and item rows use the others
     * plus viewLine. Both layouts must contain viewLine, because every bind colours it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout layoutRow;
        private final ImageView imageIcon;
        private final TextView textHeader;
        private final TextView textTitle;
        private final TextView textExplanation;
        private final View viewLine;

        public ViewHolder(View itemView) {
            super(itemView);
            layoutRow = itemView.findViewById(R.id.layoutRow);
            imageIcon = itemView.findViewById(R.id.imageIcon);
            textHeader = itemView.findViewById(R.id.textHeader);
            textTitle = itemView.findViewById(R.id.textTitle);
            textExplanation = itemView.findViewById(R.id.textExplanation);
            viewLine = itemView.findViewById(R.id.viewLine);
        }
    }


}
