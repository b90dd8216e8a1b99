/*
 * Shows the themed help screen with a section per feature and hides the PRO help block unless the
 * PRO flag is set. Three help texts double as hidden maintenance triggers, each with its own tap
 * counter, and from the third tap on every further tap fires its action again. The transfer text
 * offers to turn movements in the 'Transfer' category into flagged transfers, the movement-list
 * text runs FixDateIdx in the background, and the report-by-date text offers to open
 * ActivityUpdateWeeks with a forced week update.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityUpdateWeeks;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.FixDateIdx;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * This class implements the help fragment
 */
public class FragmentHelp extends Fragment {

    /**
     * Cast from the attaching context, so the host must be an Activity; it serves as the source of
     * the ActivityUpdateWeeks intent.
     */
    private Activity activity;
    private Context context;

    /**
     * Tap counters for the three hidden triggers; they only ever grow, so once one reaches 3 every
     * later tap on that text fires its action again.
     */
    private int dateIdxCount = 0;
    private int weekCount = 0;
    private int transferCount = 0;

    private CustomDialog customDialog;

    public FragmentHelp() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Instance the Activity
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        // Instance functions class
        Functions functions = new Functions(context);
        // Instance utils class
        customDialog = new CustomDialog(context);

        final Theme theme = new Theme(context, view);
        theme.setScrollMain(R.id.scrollMain);
        theme.setTextView(R.id.text1);
        final TextView textTransfer = theme.setTextView(R.id.text2);
        theme.setTextView(R.id.title_add_income);
        theme.setTextView(R.id.title_add_expense);
        theme.setTextView(R.id.title_movement_list);
        theme.setTextView(R.id.title_report_by_date);
        theme.setTextView(R.id.title_report_by_category);
        theme.setTextView(R.id.title_agenda);
        theme.setTextView(R.id.title_budgets);
        theme.setTextView(R.id.title_accounts);
        theme.setTextView(R.id.title_frequent_records);
        theme.setTextView(R.id.title_settings);
        theme.setTextView(R.id.text_add_income);
        theme.setTextView(R.id.text_add_expense);
        final TextView textMovementList = theme.setTextView(R.id.text_movement_list);
        final TextView textReportByDate = theme.setTextView(R.id.text_report_by_date);
        theme.setTextView(R.id.text_report_by_category);
        theme.setTextView(R.id.text_agenda);
        theme.setTextView(R.id.text_budgets);
        theme.setTextView(R.id.text_accounts);
        theme.setTextView(R.id.text_frequent_records);
        theme.setTextView(R.id.text_settings);
        LinearLayout layoutHelpPRO = view.findViewById(R.id.layoutHelpPRO);

        // Only PRO users see the PRO help block; for everyone else it is removed from the layout.
        if (!functions.isScreenPRO()) {
            layoutHelpPRO.setVisibility(View.GONE);
        }

        textTransfer.setOnClickListener(v -> {
            ++transferCount;
            if (transferCount >= 3) {
                showDialogTransfers();
            }
        });

        textMovementList.setOnClickListener(v -> {
            // Taps one and two only count; the third starts FixDateIdx, and a fourth starts
            // another one.
            ++dateIdxCount;
            if (dateIdxCount >= 3) {
                // Start class
                FixDateIdx model = new FixDateIdx(context);
                model.executeOnBackground();
            }
        });

        textReportByDate.setOnClickListener(v -> {
            ++weekCount;
            if (weekCount >= 3) {
                showDialogWeekNumbers();
            }
        });

        // Return view
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Time screen
        new SetAnalytics(context);
    }

    private void showDialogTransfers() {

        // The Yes and No labels and the question are set in code, replacing the texts of the
        // shared confirm layout.
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        final TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setText("Yes");
        buttonCancel.setText("No");

        textBody.setText("Do you want to translate transfers?");
        // Set listener to button Ok
        buttonOk.setOnClickListener(v -> {

            Database database = new Database(context);
            Functions functions = new Functions(context);

            // Order matters: the transfer flag is set while rows still match category='Transfer';
            // renaming the category first would leave no rows for this update to find unless the
            // localized name is also 'Transfer'.
            database.update("table_movements", "transfer",
                    "1", "category='Transfer'");
            database.update("table_movements", "category",
                    context.getString(R.string.transfer), "category='Transfer'");

            // The toast is shown only after both updates have been issued, just before the dialog
            // closes.
            functions.toast(R.string.message_toast_01);

            dialog.dismiss();

        });
        // Set listener to button Cancel
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Asks for confirmation before the week update, so the third tap alone changes nothing in the
     * database.
     */
    private void showDialogWeekNumbers() {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        final TextView textBody = customDialog.setTextDialog(R.id.textBody);
        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonOk.setText("Yes");
        buttonCancel.setText("No");

        textBody.setText("Do you want to update the number of weeks in the database?");
        // Set listener to button Ok
        buttonOk.setOnClickListener(v -> {

            // Start activity update weeks
            startActivityUpdateWeeks();
            dialog.dismiss();

        });
        // Set listener to button Cancel
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

    }

    /**
     * Method to start the activity
     */
    private void startActivityUpdateWeeks() {

        // Passes two boolean extras to the started activity: start_activity_main set to false and
        // force_week_update set to true.
        Intent intent = new Intent(activity, ActivityUpdateWeeks.class);
        intent.putExtra("start_activity_main", false);
        intent.putExtra("force_week_update", true);
        context.startActivity(intent);

    }

}
