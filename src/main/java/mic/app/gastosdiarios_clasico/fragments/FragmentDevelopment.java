/*
 * Builds the development screen: a themed list of contributor credits plus three buttons that open
 * the FAQ, a suggestion email flow and a translation-suggestion email flow. A suggestion first
 * passes through a confirm dialog that can send the user to the FAQ instead, then through a mail
 * form whose body is sent with device info appended through an email chooser. A translation starts
 * from a string picked in a list dialog; the pick is kept in originalString and compared with the
 * edited text before the mail is built. The helpers created in onCreateView are shared by every
 * listener, so they exist before any button can be tapped.
 */
package mic.app.gastosdiarios_clasico.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterContribution;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelContribution;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.Theme;

public class FragmentDevelopment extends Fragment {

    /**
     * Set in onAttach and used for every string, dialog and helper here, so the fragment must be
     * attached before onCreateView runs.
     */
    private Context context;

    /**
     * Empty until an item is picked in showDialogStrings. It keeps the last pick across dialogs,
     * so sendSuggestionTranslation compares the edited text with the most recent pick.
     */
    private String originalString = "";
    /**
     * Supplies the FAQ opener, device info, app name and version, the string list and the text
     * watcher used by the dialogs.
     */
    private Functions functions;
    /**
     * One CustomDialog serves every dialog in this fragment; its setter calls take no dialog
     * argument, so each setter must come after the buildDialog call it belongs to.
     */
    private CustomDialog customDialog;

    public FragmentDevelopment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_development, container, false);

        // Both helpers are kept in fields because the click listeners and the dialogs they open
        // use them after this method has returned.
        functions = new Functions(context);
        customDialog = new CustomDialog(context);

        Theme theme = new Theme(context, view);
        theme.setLayoutMain(R.id.layoutMain);
        theme.setTextView(R.id.text1);
        theme.setTextView(R.id.text2);
        theme.setTextView(R.id.text3);
        // Theme styles each view by id and returns the Button or ListView for the views that still
        // need a listener or an adapter.
        final Button buttonFAQ = theme.setButton(R.id.buttonFAQ);
        final Button buttonSuggestions = theme.setButton(R.id.buttonSuggestions);
        final Button buttonTranslations = theme.setButton(R.id.buttonTranslations);
        theme.setHeaderText(R.id.textContributions);
        final ListView list = theme.setListView(R.id.listContributions);

        AdapterContribution adapter = new AdapterContribution(context, getListContributions());
        list.setAdapter(adapter);

        buttonFAQ.setOnClickListener(v -> functions.openFAQ());
        buttonSuggestions.setOnClickListener(v -> showDialogReadFAQ());
        buttonTranslations.setOnClickListener(v -> showDialogTranslations());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Time screen
        new SetAnalytics(context);
    }

    /**
     * Returns eleven fixed rows: the collaborators header first, then the translation credits from
     * 10 down to 01, in the order the list shows them.
     */
    private List<ModelContribution> getListContributions() {

        final List<ModelContribution> list = new ArrayList<>();
        // Get list
        list.add(new ModelContribution(context.getString(R.string.contact_collaborators)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_10)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_09)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_08)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_07)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_06)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_05)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_04)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_03)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_02)));
        list.add(new ModelContribution(context.getString(R.string.contact_translation_01)));

        return list;

    }

    private void showDialogReadFAQ() {

        // The confirm dialog has two forward paths: OK continues to the suggestion form, while
        // Cancel opens the FAQ rather than only closing.
        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);
        final TextView textBody = customDialog.setTextDialog(R.id.textBody);
        final Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        final Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_14);

        buttonOk.setOnClickListener(v -> {
            dialog.dismiss();
            showDialogSuggestions();
        });
        buttonCancel.setOnClickListener(v -> {
            dialog.dismiss();
            functions.openFAQ();
        });

    }

    private void showDialogSuggestions() {

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_send_mail, true);
        final View layoutSubject = dialog.findViewById(R.id.layoutSubject);
        final TextView textSendTo = customDialog.setTextDialog(R.id.textSendTo);
        final EditText editSendTo = dialog.findViewById(R.id.editSendTo);
        final EditText editBody = dialog.findViewById(R.id.editBody);
        final Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        final Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // The mail layout is used without its subject field; the recipient is fixed to the support
        // address and disabled, so only the body can be edited.
        layoutSubject.setVisibility(View.GONE);

        editSendTo.setText(R.string.support_email);
        editSendTo.setEnabled(false);

        // Send starts disabled, and the watcher receives both the body field and this button so it
        // can react to what is typed.
        buttonSend.setEnabled(false);
        // Add the watcher to the body edit text
        editBody.addTextChangedListener(functions.getWatcher(editBody, buttonSend));

        buttonSend.setOnClickListener(v -> sendSuggestion(editBody, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

    }

    private void sendSuggestion(EditText editBody, Dialog dialog) {

        // Get text input
        String body = editBody.getText().toString();
        // For example, the text "App crashes" becomes "App crashes", a blank line, then the device
        // info, which gives support the device details with each suggestion.
        body = body + "\n \n" + functions.getDeviceInfo();
        // Gets instance intent to send mail
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL expects a String array, hence the one-element array; the subject carries the
        // app name and version.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion());
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Only use email app
        intent.setType("message/rfc822");
        // The chooser, titled with the app name, lets the user pick the mail app, and the form
        // closes as soon as the chooser is started.
        startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
        dialog.dismiss();

    }

    /**
     * Opens the translation form: the spinner-styled button fills editString from the string list,
     * and Send validates the field and mails the change. Both listeners capture the same
     * editString, so the picker and the sender work on one field.
     */
    private void showDialogTranslations() {

        final Dialog dialog = customDialog.buildDialog(R.layout.dialog_translate, true);
        final TextView text1 = customDialog.setTextDialog(R.id.text1);
        final TextView text2 = customDialog.setTextDialog(R.id.text2);
        final Button buttonString = customDialog.setSpinnerDialog(R.id.buttonString);
        EditText editString = dialog.findViewById(R.id.editString);
        final Button buttonSend = customDialog.setButtonDialog(R.id.buttonSend);
        final Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        buttonString.setOnClickListener(v -> showDialogStrings(editString));
        buttonSend.setOnClickListener(v -> sendSuggestionTranslation(editString, dialog));
        buttonCancel.setOnClickListener(v -> dialog.dismiss());

    }

    private void sendSuggestionTranslation(EditText editString, Dialog dialog) {

        // Checks run in order: empty text shows one attention message, text equal to the last
        // picked string shows another, and only non-empty, changed text reaches the mail.
        if (editString.getText().toString().isEmpty()) {
            customDialog.showDialog(R.string.message_attention_36, "", R.layout.dialog_attention);
        } else if (originalString.equals(editString.getText().toString())) {
            customDialog.showDialog(R.string.message_attention_15, "", R.layout.dialog_attention);
        } else {
            // With a pick of Save edited to Store, the body is the language string, then 'Save'
            // followed by a space, then ->, then 'Store', each on its own line.
            String body = context.getString(R.string.language) + "\n" +
                    "'" + originalString + "'" + " \n" + "->" + "\n" +
                    "'" + editString.getText().toString() + "'";
            // Gets instance intent to send mail
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.support_email)});
            // The suffix on the subject sets these mails apart from general suggestions, which
            // carry only the app name and version.
            intent.putExtra(Intent.EXTRA_SUBJECT, functions.getAppNameAndVersion() + " translation suggestion");
            intent.putExtra(Intent.EXTRA_TEXT, body);
            // Only use email app
            intent.setType("message/rfc822");
            startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
            dialog.dismiss();
        }

    }

    private void showDialogStrings(EditText editString) {

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_listview, true);
        // The same list backs the adapter and the click handler, so a clicked position indexes
        // straight into the strings shown.
        final List<String> list = functions.getListStrings();

        ArrayAdapter<String> adapter = new ArrayAdapter<>(dialog.getContext(), android.R.layout.simple_list_item_1, list);

        ListView listView = dialog.findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, position, id) -> {

            String result = list.get(position);
            // Storing the pick is what lets sendSuggestionTranslation reject a text the user has
            // not changed.
            originalString = result;
            // Set result
            editString.setText(result);
            dialog.dismiss();
        });

    }

}
