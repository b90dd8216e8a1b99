/*
 * Settings screen for the currency format. Each of the four button-style pickers opens a
 * single-choice dialog through showDialogChoice. The dialog's listener writes the choice to
 * SharedPreferences and then calls updateViews, which rereads all four keys, relabels the buttons
 * and formats SAMPLE with a new Currency. The preference keys and their defaults are repeated in
 * the click handlers and in updateViews, so a change must be made in both places. The context
 * comes from onAttach and must be set before onCreateView runs.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * The currency format read by utils.Currency: symbol before or after the amount, number of
 * decimals, decimal and grouping separators. A sample amount shows the result.
 */
public class FragmentCurrencyFormat extends Fragment {

    /**
     * Seven integer digits and three decimals, so the sample shows grouping separators and changes
     * with every decimals choice.
     */
    private static final double SAMPLE = 1234567.891;

    // Values stored under the keys utils.Currency reads
    private static final List<String> DECIMALS = Arrays.asList("0", "1", "2", "3");
    /**
     * The dialog position indexes this list, and the separator string itself is what gets stored.
     */
    private static final List<String> DECIMAL_SEPARATORS = Arrays.asList(".", ",");
    /**
     * Parallel to the labels built in onCreateView: the same index is the label shown and the
     * value stored. "" means no separator and " " means a space.
     */
    private static final List<String> GROUPING_SEPARATORS = Arrays.asList(",", ".", " ", "");

    /**
     * Set in onAttach and used in onCreateView, onResume and for the dialogs.
     */
    private Context context;
    private SharedPreferences preferences;
    private TextView textSample;
    /**
     * Buttons styled by Theme as spinners. A click opens a dialog instead of a dropdown.
     */
    private Button spinnerPosition, spinnerDecimals, spinnerDecimalSeparator, spinnerGroupingSeparator;

    public FragmentCurrencyFormat() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept because onCreateView and the listeners need a context.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_currency_format, container, false);

        preferences = new Functions(context).getSharedPreferences();

        Theme theme = new Theme(context, view);
        theme.setScrollMain(R.id.scrollMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);
        theme.setTextView(R.id.text4);
        // setTextView and setSpinner return the styled view, so the fields are filled here.
        textSample = theme.setTextView(R.id.textSample);
        spinnerPosition = theme.setSpinner(R.id.spinnerPosition);
        spinnerDecimals = theme.setSpinner(R.id.spinnerDecimals);
        spinnerDecimalSeparator = theme.setSpinner(R.id.spinnerDecimalSeparator);
        spinnerGroupingSeparator = theme.setSpinner(R.id.spinnerGroupingSeparator);

        // Index 0 is "before" and 1 is "after", matching the == 0 test in updateViews.
        List<String> positions = Arrays.asList(getString(R.string.currency_symbol_before), getString(R.string.currency_symbol_after));
        List<String> groupings = Arrays.asList(",", ".", getString(R.string.currency_space), getString(R.string.currency_none));

        // The position itself is stored as the int value, with a default of 0 (symbol before).
        spinnerPosition.setOnClickListener(v -> showDialogChoice(positions,
                preferences.getInt("currency_symbol_position", 0),
                position -> preferences.edit().putInt("currency_symbol_position", position).apply()));
        // The stored int is the position, which equals the number of decimals because DECIMALS
        // runs "0" to "3". For example, picking "3" stores 3. The default is 2.
        spinnerDecimals.setOnClickListener(v -> showDialogChoice(DECIMALS,
                preferences.getInt("currency_decimals", 2),
                position -> preferences.edit().putInt("currency_decimals", position).apply()));
        // The stored string is mapped back to its index to mark the current choice. A stored value
        // missing from the list gives -1 as the checked position.
        spinnerDecimalSeparator.setOnClickListener(v -> showDialogChoice(DECIMAL_SEPARATORS,
                DECIMAL_SEPARATORS.indexOf(preferences.getString("currency_decimal_separator", ".")),
                position -> preferences.edit().putString("currency_decimal_separator", DECIMAL_SEPARATORS.get(position)).apply()));
        // Labels come from groupings and values from GROUPING_SEPARATORS at the same index. For
        // example, choosing the "none" label at position 3 stores "".
        spinnerGroupingSeparator.setOnClickListener(v -> showDialogChoice(groupings,
                GROUPING_SEPARATORS.indexOf(preferences.getString("currency_grouping_separator", ",")),
                position -> preferences.edit().putString("currency_grouping_separator", GROUPING_SEPARATORS.get(position)).apply()));

        // Fills the labels and sample once, with no dialog opened yet.
        updateViews();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        new SetAnalytics(context);
    }

    private void updateViews() {
        // Position 0 shows "before" and any other value shows "after".
        spinnerPosition.setText(preferences.getInt("currency_symbol_position", 0) == 0 ?
                R.string.currency_symbol_before : R.string.currency_symbol_after);
        spinnerDecimals.setText(String.valueOf(preferences.getInt("currency_decimals", 2)));
        spinnerDecimalSeparator.setText(preferences.getString("currency_decimal_separator", "."));
        String grouping = preferences.getString("currency_grouping_separator", ",");
        // An empty or space separator would be invisible as button text, so it is shown with its
        // localized label.
        if (grouping.isEmpty()) spinnerGroupingSeparator.setText(R.string.currency_none);
        else if (grouping.equals(" ")) spinnerGroupingSeparator.setText(R.string.currency_space);
        else spinnerGroupingSeparator.setText(grouping);
        // Currency reads the format when it is built
        textSample.setText(new Currency(context).format(SAMPLE));
    }

    /**
     * A single-choice list; the choice is saved by the listener, then the views are updated.
     */
    private void showDialogChoice(List<String> texts, int checked, ActivityMain.OnChoiceListener listener) {
        // The choice is saved before updateViews runs, so the new Currency and the labels read the
        // new value.
        ActivityMain.showDialogChoice(new CustomDialog(context), texts, checked, position -> {
            listener.onChoice(position);
            updateViews();
        });
    }
}
