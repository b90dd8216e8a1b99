/*
 * Runs one server or email task inside a dialog-styled activity, chosen by the integer extra
 * "server_action" read in onCreate. For the upload and list actions, onResume starts Google
 * sign-in, and the account email drives searchUser. searchUser finds or creates the remote user
 * and passes the user id to execute, which branches either to createBackup then sendTables, or to
 * getBackups, then the backup list dialog, restore and delete. Sending a file by email also signs
 * in first and then posts the file as a multipart request, while the password email skips sign-in
 * and posts values held in shared preferences. Every request is a Volley POST queued through
 * AppController, and each failure path ends in showMessageFinal, which swaps the progress bar for
 * a message and a close button.
 */
package mic.app.gastosdiarios_clasico.server;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import mic.app.gastosdiarios_clasico.AppController;
import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterFileBackup;
import mic.app.gastosdiarios_clasico.files.AppChooser;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Functions;
import mic.app.gastosdiarios_clasico.utils.PurchaseManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose whole lifetime is one remote task; callers start it with an intent carrying
 * server_action and, for SEND_EMAIL_FILE, also server_file_path.
 */
public class ServerApi extends Activity {

    /**
     * Action codes read from the server_action extra; onResume starts a request only for these
     * five codes, and a missing extra falls back to UPLOAD_FILE.
     */
    public static final int UPLOAD_FILE = 0;
    public static final int GET_FILE_LIST = 2;
    public static final int UPLOAD_AUTOMATIC_BACKUP = 3;
    public static final int SEND_EMAIL_PASSWORD = 4;
    public static final int SEND_EMAIL_FILE = 5;
    /**
     * Request code that onActivityResult matches to recognise the result of the Google sign-in
     * screen.
     */
    public static final int REQUEST_GOOGLE_SIGN_IN = 1001;
    /**
     * Key names used in the JSON bodies exchanged with the server; processList and createBackup
     * read and write the id, creation and automatic keys through these constants.
     */
    public static final String KEY_ID_BACKUP = "id_backup";
    public static final String KEY_CREATED_IN = "created_in";
    public static final String KEY_AUTOMATIC = "automatic";
    public static final String KEY_ID_USER = "id_user";
    public static final String KEY_CODE = "operation_code";
    public static final String KEY_ID_OPERATION = "id_operation";
    public static final String KEY_ID_CATEGORY = "id_category";
    public static final String KEY_ID_ACCOUNT = "id_account";
    public static final String KEY_ID_EXTRA = "id_extra";
    public static final String KEY_NAME2 = "key_name";
    public static final String KEY_NAME = "name";
    public static final String KEY_ICON = "icon_name";
    public static final String KEY_BALANCE_FINAL = "final_balance";
    public static final String KEY_POSITIVE = "positive_limit";
    public static final String KEY_NEGATIVE = "negative_limit";
    public static final String KEY_EACH = "each_number";
    public static final String KEY_REPEAT = "repeat_number";
    public static final String KEY_DATE_FINAL = "final_date";
    public static final String KEY_DATE_NEXT = "next_date";
    public static final String KEY_DATE_CREATION = "date_creation";
    public static final String KEY_DATE_INITIAL = "initial_date";
    public static final String KEY_SHOW = "show_card";
    public static final String KEY_TIME = "time_record";
    public static final String KEY_DATE = "date_record";
    public static final String BACKUP_MOVEMENTS = "backup_movements";
    public static final String BACKUP_AUTOMATICS = "backup_automatics";
    public static final String BACKUP_PREFERENCES = "backup_preferences";
    public static final String BACKUP_CATEGORIES = "backup_categories";
    public static final String BACKUP_CURRENCIES = "backup_currencies";
    public static final String BACKUP_EXTRAS = "backup_extras";
    public static final String BACKUP_ACCOUNTS = "backup_accounts";
    public static final String BACKUP_BUDGETS = "backup_budgets";
    public static final String BACKUP_CARDVIEWS = "backup_cardviews";
    /**
     * Tag for every log line written by logMessage, captureException and the Volley callbacks.
     */
    private static final String TAG = "SERVER_RESPONSE";
    /**
     * Values appended as the apicall query parameter by getUrlServer, each selecting one server
     * function behind the same endpoint.
     */
    private static final String FUNC_SEARCH_USER = "search_user";
    private static final String FUNC_CREATE_USER = "create_user";
    private static final String FUNC_CREATE_BACKUP = "create_backup";
    private static final String FUNC_SAVE_ALL_TABLES = "save_all_tables";
    private static final String FUNC_GET_ALL_TABLES = "get_all_tables";
    private static final String FUNC_GET_BACKUPS_FROM_USER = "get_backups_from_user";
    private static final String FUNC_DELETE_BACKUPS = "delete_backups";
    private static final String FUNC_FORGOT_PASSWORD = "forgot_password";
    /**
     * Backups returned by the last getBackups call; processList refills it, the list dialog
     * indexes into it by row position, and deleteBackups sends every id it holds.
     */
    private final List<ModelFileBackup> listFiles = new ArrayList<>();
    private Functions functions;
    private Context context;
    private SharedPreferences preferences;
    /**
     * textMessage, progressAction and buttonClose first point at the activity layout, but
     * showDialogProgress rebinds them to the progress dialog's views, so later showMessageFinal
     * calls write into that dialog.
     */
    private TextView textMessage, textEmail;
    private ProgressBar progressAction;
    private Button buttonClose;
    private int action;
    /**
     * Progress dialog created by showDialogProgress and passed to RestoreBackupFromJson during a
     * restore.
     */
    private Dialog dlgProgress;
    /**
     * Address of the signed-in Google account, set in onActivityResult and shown in the backup
     * list dialog.
     */
    private String email;
    /**
     * Lets onResume start the task only on the first resume; returning from the sign-in screen
     * resumes this activity again.
     */
    private boolean isFirstOpen = true;
    private CustomDialog customDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The same dialog_connection layout is reused by showDialogProgress for its separate
        // progress dialog.
        setContentView(R.layout.dialog_connection);

        context = this;
        customDialog = new CustomDialog(context);
        functions = new Functions(context);
        preferences = functions.getSharedPreferences();

        Intent intent = getIntent();
        // A missing extra defaults to UPLOAD_FILE, so an intent without server_action starts an
        // upload.
        action = intent.getIntExtra("server_action", UPLOAD_FILE);

        progressAction = findViewById(R.id.progressAction);

        textEmail = findViewById(R.id.textEmail);
        textMessage = findViewById(R.id.textMessage);

        buttonClose = findViewById(R.id.buttonClose);
        // The close button stays hidden until showMessageFinal reveals it, so while a request runs
        // only the back key leaves the screen.
        buttonClose.setVisibility(View.GONE);
        buttonClose.setOnClickListener(view -> onBackPressed());

        ImageView imageLogo = findViewById(R.id.imageLogo);
        TextView textTitle = findViewById(R.id.textTitle);

        // Icon, title and first message depend on the action: the two email actions share one
        // look, the uploads get one message and every other code, GET_FILE_LIST included, gets
        // another.
        if(action == SEND_EMAIL_FILE || action == SEND_EMAIL_PASSWORD){
            imageLogo.setImageResource(R.drawable.email_big);
            textTitle.setText(R.string.email);
            textMessage.setText(R.string.message_email_sending);
        }else{
            imageLogo.setImageResource(R.drawable.server);
            textTitle.setText(R.string.server);
            if(action == UPLOAD_FILE || action == UPLOAD_AUTOMATIC_BACKUP){
                textMessage.setText(R.string.message_dropbox_01);
            }else{
                textMessage.setText(R.string.message_progress_07);
            }
        }

        // The email label stays blank until sign-in returns an account.
        textEmail.setText("");

    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFirstOpen) {
            // Uploads and the list need the account email to look up the server user;
            // SEND_EMAIL_FILE also signs in because the email becomes the recipient, while
            // SEND_EMAIL_PASSWORD reads its address from preferences.
            if(action == UPLOAD_FILE || action == GET_FILE_LIST || action == UPLOAD_AUTOMATIC_BACKUP){
                signInGoogle();
            }else
            if(action == SEND_EMAIL_PASSWORD){
                requestSendMailPassword();
            }else
            if(action == SEND_EMAIL_FILE){
                signInGoogle();
            }
            // Cleared after the first dispatch; without it, the onResume that follows the sign-in
            // screen would start sign-in again.
            isFirstOpen = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes with a fade transition; the close button and the success paths also end the
        // activity through this method.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /*Back button*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back is routed to onBackPressed, and the key event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /*Google*/
    private void signInGoogle() {
        logMessage("signInGoogle()");
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        // Build a GoogleSignInClient with the options specified by gso.
        GoogleSignInClient client = GoogleSignIn.getClient(this, gso);
        // The chosen account comes back through onActivityResult under REQUEST_GOOGLE_SIGN_IN.
        Intent signInIntent = client.getSignInIntent();
        startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            if(resultCode == RESULT_OK){
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // Google Sign In was successful
                    GoogleSignInAccount account = Objects.requireNonNull(task.getResult(ApiException.class));
                    email = account.getEmail();
                    textEmail.setText(email);
                    // SEND_EMAIL_FILE goes straight to the mail request with the account email as
                    // recipient; every other action first resolves the server user.
                    if(action == SEND_EMAIL_FILE){
                        requestSendMailFile(email);
                    }else{
                        searchUser(email);
                    }
                    logMessage("Signed in successfully: "+ email);
                } catch (ApiException e) {
                    captureException("signInGoogleResult failed code:", e);
                    showMessageFinal(context.getString(R.string.message_authentication_error));
                }
            }else{
                showMessageFinal(context.getString(R.string.message_authentication_error));
            }
        }
    }

    private void searchUser(String email){
        String url = getUrlServer(FUNC_SEARCH_USER);
        // An empty URL ends with the connection error text and code 5001, and no request is sent.
        if(!url.isEmpty()){
            // The body comes from getUserObject, with email and version at the top level and the
            // device details nested under content.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, getUserObject(email), response -> {
                logMessage( "searchUser(): " +response.toString());
                // A success response supplies id_user for execute; false or a missing success
                // field is taken as an unknown user, so {"success":false} leads to
                // createUser(email).
                if(isSuccess(response)){
                    String idUser = getString(KEY_ID_USER, response);
                    execute(email, idUser);
                }else{
                    createUser(email);
                }
            }, error -> {
                String message = "searchUser(): " +error.getMessage();
                VolleyLog.d(TAG, message);
               // A failure whose text contains java.net.ConnectException shows the localized
               // connection message with code 5002; any other error shows the raw "searchUser():
               // ..." text.
               if(message.contains("java.net.ConnectException")){
                   showMessageFinal(context.getString(R.string.message_failed_connection)+"\n\n"+"code = 5002");
               }else{
                   showMessageFinal(message);
               }

            });

            AppController.getInstance().addToRequestQueue(jsonObjReq, "searching_user");
        }else{
            showMessageFinal(context.getString(R.string.message_failed_connection)+"\n\n"+"code = 5001");
        }
    }

    private void execute(String email, String idUser){
        // Searching user ok.
        switch (action) {
            case UPLOAD_FILE -> createBackup(idUser, false);
            case GET_FILE_LIST -> getBackups(email);
            case UPLOAD_AUTOMATIC_BACKUP -> createBackup(idUser, true);
        }
    }

    /**
     * First step of an upload: this request registers a backup record and returns its id, and
     * sendTables then posts the table content under that id.
     */
    private void createBackup(String idUser, boolean automatic){
        // Put data in JSON object.
        JSONObject jsonObject = new JSONObject();
        insert(KEY_ID_USER, idUser, jsonObject);
        insert(KEY_CREATED_IN, "V3", jsonObject);
        // The flag travels as the string "1" for an automatic backup and "0" for a manual one,
        // with created_in fixed to "V3".
        insert(KEY_AUTOMATIC, automatic?"1":"0", jsonObject);
        //send data to server
        String url = getUrlServer(FUNC_CREATE_BACKUP);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, jsonObject, response -> {
            Log.d(TAG, "createBackup(): " + response.toString());
            if(isSuccess(response)){
                String idBackup = getString(KEY_ID_BACKUP, response);
                sendTables(idBackup, automatic);
            }else{
               // On failure the server's message field is shown as is; if it is missing, getString
               // returns "" and an empty message appears.
               String message = getString("message", response);
               showMessageFinal(message);
            }
        }, error -> {
            VolleyLog.d(TAG, "createBackup(): " + error.getMessage());
            showMessageFinal("createBackup(): " +error.getMessage());
        });

        AppController.getInstance().addToRequestQueue(jsonObjReq, "creating_backup");
    }

    private void sendTables(String idBackup, boolean automatic){
        Log.i(TAG, "sendTables()");
        // The body is {"id_backup": id, "content": ...}, built once and used both for the file
        // copy and for the request.
        JSONObject object = getJsonDatabase(idBackup);
        // A copy of the posted body is written to jsonDatabase.txt in the temporary folder before
        // the request is queued.
        writeToFile("jsonDatabase.txt", object.toString().getBytes());
        String url = getUrlServer(FUNC_SAVE_ALL_TABLES);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, object, response -> {
            Log.d(TAG, "sendTables(): " + response.toString());
            if(isSuccess(response)){
                String message = context.getString(R.string.message_saved_backup);
                // An automatic backup records the server backup date through BackupManager and
                // closes without a message; a manual one shows the saved message and waits for
                // Close.
                if(automatic){
                    // The server has the automatic backup: the day is done
                    new BackupManager(context).saveBackupDate(BackupManager.SERVER);
                    onBackPressed();
                }else{
                    showMessageFinal(message);
                }
            }else{
                // Failure text is built by getMessageError, which expects message to be a JSON
                // array of error strings.
                showMessageFinal(getMessageError(response));
            }
        }, error -> {
            VolleyLog.d(TAG, "sendTables(): " + error.getMessage());
            showMessageFinal("sendTables(): " +error.getMessage());
        });

        AppController.getInstance().addToRequestQueue(jsonObjReq, "sending_tables");
    }

    private JSONObject getJsonDatabase(String idBackup) {
        JSONObject object = new JSONObject();
        insert(KEY_ID_BACKUP, idBackup, object);

        try {
            // CreateJsonBackup builds the table content for this backup id and is stored under the
            // content key.
            object.put("content",  new CreateJsonBackup(context).getJsonDatabase(idBackup));
            return object;
        } catch (JSONException e) {
            captureException("Failed to create json tables: ", e);
            showMessageFinal("Failed to create json tables: " +e.getMessage());
            return new JSONObject();
        }
    }

    private void createUser(String email){
        String url = getUrlServer(FUNC_CREATE_USER);
        // Registration body from createUserObject: flat fields with an empty password and the
        // device details.
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, createUserObject(email), response -> {
            Log.i(TAG, "createUser(): "+ response.toString());
            // A newly created user continues into execute exactly like a found one, using the
            // id_user the server returns.
            if(isSuccess(response)){
                String idUser = getString(KEY_ID_USER, response);
                execute(email, idUser);
            }else{
                String message = getString("message", response);
                showMessageFinal(message);
            }
        }, error -> {
            VolleyLog.d(TAG, "createUser(): " + error.getMessage());
            showMessageFinal("createUser(): " +error.getMessage());
        });

        // Queued under the same tag as the lookup in searchUser.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "searching_user");
    }

    private void getBackups(String email){
        String url = getUrlServer(FUNC_GET_BACKUPS_FROM_USER);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, getUserObject(email), response -> {
            Log.i(TAG, "getBackups(): "+ response.toString());
            // The response goes to processList without a success check; a response without a
            // content array yields an empty list, so the dialog opens with Delete disabled.
            processList(response);
        }, error -> {
            VolleyLog.d(TAG, "getBackups(): " + error.getMessage());
            showMessageFinal("getBackups(): " +error.getMessage());
        });

        AppController.getInstance().addToRequestQueue(jsonObjReq, "searching_backups_from_user");
    }

    private void processList(JSONObject jsonObject){
        JSONArray array = getContent(jsonObject);
        listFiles.clear();
        // Each array element becomes a ModelFileBackup. An element that is not an object turns
        // into an empty object, so its row gets "" for the id, date and version and is still
        // added.
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = getJSON(i, array);
            String idBackup = getString(KEY_ID_BACKUP, object);
            String dateCreation = getString(KEY_DATE_CREATION, object);
            String createdIn = getString(KEY_CREATED_IN, object);
            ModelFileBackup backup = new ModelFileBackup(idBackup, dateCreation, createdIn);
            listFiles.add(backup);
        }

        // The dialog opens even when the list is empty.
        showDialogBackups();
    }

    private void showDialogBackups(){

        Dialog dialog = customDialog.buildDialog(R.layout.dialog_backups, true);

        TextView textTitle = customDialog.setTitleDialog(R.id.titleDialog);
        TextView textEmail = customDialog.setTextDialog(R.id.textEmail);

        ListView listBackups = customDialog.setListViewDialog(R.id.listBackups);

        Button buttonDelete = customDialog.setButtonDialog(R.id.buttonDeleteAll);
        Button buttonClose = customDialog.setButtonDialog(R.id.buttonClose);

        // Delete is disabled on an empty list because deleteBackups sends the ids of the whole
        // list.
        if(listFiles.isEmpty()){
            buttonDelete.setEnabled(false);
        }

        textTitle.setText(R.string.server);
        textEmail.setText(email);

        AdapterFileBackup adapter = new AdapterFileBackup(context, listFiles, BackupManager.SERVER);
        listBackups.setAdapter(adapter);
        // The row position i indexes listFiles directly, which matches the adapter because the
        // adapter was given the same list.
        listBackups.setOnItemClickListener((adapterView, view, i, l) -> {
            ModelFileBackup backup = listFiles.get(i);
            showDialogRestoreBackup(backup.getIdBackup());
        });

        buttonDelete.setOnClickListener(view -> showDialogDeleteBackups());

        // Closing the list dialog ends the activity as well; the dismiss listener below does the
        // same for any other way the dialog is dismissed.
        buttonClose.setOnClickListener(view -> {
            dialog.dismiss();
            onBackPressed();
        });

        dialog.setOnDismissListener(dialogInterface -> {
            dialog.dismiss();
            onBackPressed();
        });
    }

    private void showDialogRestoreBackup(String idBackup){
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        textBody.setText(R.string.message_question_04);

        // Confirming closes this dialog and starts restore for the chosen id; Cancel only closes
        // it and leaves the list open.
        buttonOk.setOnClickListener(view -> {
            dialog.dismiss();
            restore(idBackup);
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void restore(String idBackup){

        // The progress dialog is created first so that dlgProgress and the rebound views exist
        // before the request; any failure text then appears inside that dialog.
        showDialogProgress(R.string.message_dropbox_02);

        JSONObject object = new JSONObject();

        // The body is just {"id_backup": id}.
        insert(KEY_ID_BACKUP, idBackup, object);

        String url = getUrlServer(FUNC_GET_ALL_TABLES);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, object, response -> {
            Log.i(TAG, "restore(): " + response.toString());

            if(isSuccess(response)){
                // RestoreBackupFromJson gets the whole response and the progress dialog and runs
                // its work in the background.
                new RestoreBackupFromJson(context, response, dlgProgress).executeOnBackground();
                // The response is saved to jsonResponse.txt after the restore has been started.
                writeToFile("jsonResponse.txt", response.toString().getBytes());
            }else{
                String message = getString("message", response);
                showMessageFinal(message);
            }

        }, error -> {
            VolleyLog.d(TAG, "restore(): " +error.getMessage());
            showMessageFinal("restore(): " +error.getMessage());
        });

        AppController.getInstance().addToRequestQueue(jsonObjReq, "getting_backup_by_id");
    }

    private void showDialogDeleteBackups() {
        Dialog dialog = customDialog.buildDialog(R.layout.dialog_confirm, true);

        TextView textBody = customDialog.setTextDialog(R.id.textBody);

        Button buttonOk = customDialog.setButtonDialog(R.id.buttonOk);
        Button buttonCancel = customDialog.setButtonDialog(R.id.buttonCancel);

        // The body text and the Yes/No labels replace the default texts of the shared confirm
        // layout.
        textBody.setText(R.string.message_question_10);
        buttonOk.setText(R.string.button_yes);
        buttonCancel.setText(R.string.button_no);

        // Yes starts the delete request, which opens its own progress dialog, and then closes this
        // confirm dialog.
        buttonOk.setOnClickListener(view -> {
            deleteBackups();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    private void deleteBackups(){

        showDialogProgress(R.string.message_deleting_backups);

        JSONObject object = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        try {

            // Every id in listFiles is collected, so the body is {"content":[id1,id2,...]}
            // covering all listed backups, not one selection.
            for (ModelFileBackup backup: listFiles)
                jsonArray.put(backup.getIdBackup());

            object.put("content", jsonArray);
        }catch (JSONException e){
            captureException("Failed to create json list: ", e);
            showMessageFinal("Failed to create json list: " +e.getMessage());
            // Returns before any request is sent if the list cannot be built.
            return;
        }

        String url = getUrlServer(FUNC_DELETE_BACKUPS);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, object, response -> {
            Log.i(TAG, "deleteBackups(): " + response.toString());
            if(isSuccess(response)){
                // On success a toast confirms and the activity closes; on failure the server
                // message is shown in the progress dialog.
                functions.toast(R.string.message_deleted_backups);
                onBackPressed();
            }else{
                showMessageFinal(getString("message", response));
            }
        }, error -> {
            VolleyLog.d(TAG, "deleteBackups(): " +error.getMessage());
            showMessageFinal("deleteBackups(): " +error.getMessage());
        });

        AppController.getInstance().addToRequestQueue(jsonObjReq, "deleting_backup_by_id");

    }

    private void showDialogProgress(int resMessage){

        // A second copy of dialog_connection is built as a cancelable dialog on top of the
        // activity.
        dlgProgress = new Dialog(context);
        dlgProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlgProgress.setContentView(R.layout.dialog_connection);
        dlgProgress.setCancelable(true);
        dlgProgress.show();

        ImageView imageLogo = dlgProgress.findViewById(R.id.imageLogo);
        TextView textTitle = dlgProgress.findViewById(R.id.textTitle);

        imageLogo.setImageResource(R.drawable.server);
        textTitle.setText(R.string.server);

        // Rebinding these shared fields means later showMessageFinal calls update this dialog
        // instead of the activity's own views.
        progressAction = dlgProgress.findViewById(R.id.progressAction);
        textMessage = dlgProgress.findViewById(R.id.textMessage);
        TextView textFileName = dlgProgress.findViewById(R.id.textFileName);

        textFileName.setVisibility(View.GONE);
        textMessage.setText(resMessage);

        buttonClose = dlgProgress.findViewById(R.id.buttonClose);
        buttonClose.setVisibility(View.GONE);
        // Close here only dismisses the progress dialog; the activity and the backup list under it
        // stay open.
        buttonClose.setOnClickListener(view -> dlgProgress.dismiss());
    }

    /**
     * Terminal UI state: it logs the text, shows it, reveals Close and hides the progress bar, in
     * whichever views the fields point to at that moment.
     */
    private void showMessageFinal(String message){
        logMessage(message);
        textMessage.setText(message);
        buttonClose.setVisibility(View.VISIBLE);
        progressAction.setVisibility(View.GONE);
    }

    private String getMessageError(JSONObject jsonObject){
        // For message ["a","b"] the result is the header followed by "a\nb", with no newline after
        // the last item. If message is missing or not an array, only the header is returned.
        StringBuilder message = new StringBuilder("The server reports some errors:\n");
        try {
            JSONArray jsonArray = jsonObject.getJSONArray("message");
            for (int i = 0; i < jsonArray.length(); i++) {
                message.append(jsonArray.get(i));
                if(i < jsonArray.length() - 1) // If not last element
                    message.append("\n");
            }
        } catch (JSONException e) {
            captureException("Failed to get message error: ", e);
        }
        return message.toString();
    }

    private boolean isSuccess(JSONObject object){
        try {
            // A missing success field, or one that cannot be read as a boolean, counts as failure
            // instead of throwing.
            return object.getBoolean("success");
        } catch (JSONException e) {
            captureException("isSuccess(): ", e);
            return false;
        }
    }

    private String getString(String key, JSONObject object){
        try {
            // A missing key yields "", which callers then pass on as an id or show as a message.
            return object.getString(key);
        } catch (JSONException e) {
            captureException("getString(): ", e);
            return "";
        }
    }

    private JSONArray getContent(JSONObject object){
        try {
            // Falls back to an empty array, so processList loops zero times on a malformed
            // response.
            return object.getJSONArray("content");
        } catch (JSONException e) {
            captureException("getContent(): ", e);
            return new JSONArray();
        }
    }

    private JSONObject getJSON(int index, JSONArray array){
        try {
            // Falls back to an empty object, so the getString calls on that element return "".
            return array.getJSONObject(index);
        } catch (JSONException e) {
            captureException("getJSON(): ", e);
            return new JSONObject();
        }
    }

    private void insert(String key, String value, JSONObject object){
        try {
            // If put fails, the error is only logged and the key stays absent from the object.
            object.put(key, value);
        } catch (JSONException e) {
            captureException("Failed to insert: "+value+" in key: "+key, e);
        }
    }

    private JSONObject createUserObject(String email) {
        // Flat registration body: license is "1" or "0" from PurchaseManager, the platform flags
        // are fixed strings, and country and city come from preferences with "" as default.
        JSONObject object = new JSONObject();
        try {
            object.put("email", email);
            object.put("password", "");
            object.put("license", new PurchaseManager(context).isLicensed()?"1":"0");
            object.put("android_v2", "0");
            object.put("android_v3", "1");
            object.put("ios", "0");
            object.put("version_v2", "");
            object.put("version_v3", functions.getAppVersion());
            object.put("version_ios", "");
            object.put("country_code", preferences.getString("user_country_code", ""));
            object.put("city", preferences.getString("user_city", ""));
            object.put("device_name", Build.DEVICE);
            object.put("device_model", Build.MODEL);
            object.put("device_os_version", Build.VERSION.RELEASE);
        }catch (JSONException e){
            captureException("Failed to create json user: ", e);
        }
        return object;
    }

    private JSONObject getUserObject(String email){
        // Lookup body: email and version sit at the top level, and license, app version, location
        // and device details sit under content.
        JSONObject object = new JSONObject();
        JSONObject content = new JSONObject();
        try {
            content.put("license", new PurchaseManager(context).isLicensed()?"1":"0");
            content.put("android_v3", "1");
            content.put("version_v3", functions.getAppVersion());
            content.put("country_code", preferences.getString("user_country_code", ""));
            content.put("city", preferences.getString("user_city", ""));
            content.put("device_name", Build.DEVICE);
            content.put("device_model", Build.MODEL);
            content.put("device_os_version", Build.VERSION.RELEASE);

            object.put("email", email);
            object.put("version", "V3");
            object.put("content", content);

        }catch (JSONException e){
            captureException("Failed to get json user: ", e);
        }
        return object;
    }

    private void writeToFile(String file, byte[] body){
        try {
            // Writes into the temporary folder from FileManager and replaces any file with the
            // same name; IO errors are only logged.
            File folder = new FileManager(context).getFolderTemporary();
            File mfile = new File(folder, file);
            FileOutputStream stream  = new FileOutputStream(mfile);
            stream.write(body);
            stream.close();
        } catch (IOException e) {
            captureException("File write failed: ", e);
        }
    }

    /*Server*/
    private String getUrlServer(String apiFunction){
        // Every API function shares one endpoint and is chosen by the apicall parameter, so
        // FUNC_SEARCH_USER gives a URL ending in apicall=search_user.
        return "https://www.server.example/api-db/dbAPI.php?apicall="+apiFunction;
    }

    public void requestSendMailPassword() {
        Log.i(TAG, "requestSendMailPassword()");

        // Both values come from preferences, not from the Google account: the "password" entry is
        // passed as the password field and "password_email" as the address.
        String idUser = preferences.getString("password", "");
        String email = preferences.getString("password_email", "");

        // An empty stored address ends with a message before any request is made.
        if (email.isEmpty()) {
            showMessageFinal("requestSendMailPassword(): "+context.getString(R.string.message_email_empty));
            return;
        }

        String url = getUrlServer(FUNC_FORGOT_PASSWORD);

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, url, getPasswordParams(email, idUser), response -> {
            Log.i(TAG, "requestSendMailPassword(): " + response.toString());
            if (isSuccess(response)) {
                // The success message has the address appended, so the user sees where the email
                // went.
                showMessageFinal(context.getString(R.string.password_message) + email);
            } else {
                showMessageFinal(context.getString(R.string.message_error_try_again));
            }
        }, error -> {
            VolleyLog.d(TAG, "requestSendMailPassword(): " + error.getMessage());
            showMessageFinal("requestSendMailPassword(): " +error.getMessage());
        });

        AppController.getInstance().addToRequestQueue(jsonObjReq, "sending_email_to_recover_password");
    }

    private JSONObject getPasswordParams(String email, String password){
        Log.i(TAG, "getPasswordParams()");
        JSONObject jsonObject = new JSONObject();
        try {
            // The subject joins the app name and the recovery title with ": ", and language is the
            // default locale's language code.
            String appName = context.getString(R.string.app_name);
            String title = context.getString(R.string.password_recover);
            String body = context.getString(R.string.password_text_2);
            jsonObject.put("subjects", appName+": "+title);
            jsonObject.put("message", body);
            jsonObject.put("icon_name", "daily_expenses_2");
            jsonObject.put("app_name", appName);
            jsonObject.put("title", context.getString(R.string.password_recover));
            jsonObject.put("email", email);
            jsonObject.put("password", password);
            jsonObject.put("language", Locale.getDefault().getLanguage());

        }catch (JSONException e){
            captureException("Failed to get json password: ", e);
        }
        return jsonObject;
    }

    private void requestSendMailFile(String email){
        Log.i(TAG, "requestSendMailFile()");

        Intent intent = getIntent();
        // The file path comes from the server_file_path extra; a missing extra or a file that
        // doesn't exist ends with message_attention_13 and no request.
        String filePath = intent.getStringExtra("server_file_path");
        if(filePath == null){
            showMessageFinal("requestSendMailFile(): "+context.getString(R.string.message_attention_13));
            return;
        }

        File file = new File(filePath);
        if(!file.exists()) {
            showMessageFinal("requestSendMailFile(): "+context.getString(R.string.message_attention_13)+"\n"+filePath);
            return;
        }
        Log.i(TAG, "file exist: " + filePath);

        // The file goes to a separate mail endpoint, not through getUrlServer.
        String url = "https://www.server.example/api-db/requestMail.php";

        // Multipart POST: getParams supplies the form fields and getByteData the attached file.
        VolleyMultipartRequest volleyMultipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, response -> {

            try {
                // The raw response bytes are decoded with the platform default charset and parsed
                // as JSON; text that cannot be parsed ends in the catch below.
                JSONObject jsonObject = new JSONObject(new String(response.data));
                boolean success = isSuccess(jsonObject);

                if(success){
                    showMessageFinal(context.getString(R.string.message_email_sent));

                    // On success a second message view in the activity layout is made visible
                    // under the main message.
                    TextView textMessage2 = findViewById(R.id.textMessage2);
                    textMessage2.setVisibility(View.VISIBLE);
                }else{
                    // When the server reports failure, AppChooser is opened with the file name and
                    // this activity is finished.
                    AppChooser appChooser = new AppChooser(context);
                    appChooser.open(file.getName());
                    finish();
                }

            } catch (JSONException e) {
                captureException("requestSendMailFile(): ", e);
                showMessageFinal("requestSendMailFile(): "+e.getMessage());
            }

        }, error -> {
            VolleyLog.d(TAG, "requestSendMailFile(): " + error.getMessage());
            showMessageFinal("requestSendMailFile(): " +error.getMessage());
        }) {

            /**
             * Form fields sent along with the file
             */
            @Override
            protected Map<String, String> getParams() {
                // The recipient is the signed-in email and the subject is the file's name; the
                // body, footer, support address, app name and language come from string resources.
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("subject", file.getName());
                params.put("icon_name", "daily_expenses_2");
                params.put("message", context.getString(R.string.message_email_body));
                params.put("footer", context.getString(R.string.message_email_footer));
                params.put("support_email", context.getString(R.string.support_email));
                params.put("app_name", context.getString(R.string.app_name));
                params.put("language", context.getString(R.string.language));
                return params;
            }


            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();
                // The file is attached under the part name "file" as text/plain, and its bytes are
                // read by getFileBytes when the request asks for them.
                params.put("file", new DataPart(file.getName(), getFileBytes(file), "text/plain"));

                return params;
            }
        };
        //Request add queue
        AppController.getInstance().addToRequestQueue(volleyMultipartRequest, "sending_file_to_server");
    }

    private byte[] getFileBytes(File file) {
        // The buffer is sized from file.length() cast to int and filled by one read call; on
        // IOException the buffer is returned as it stands, zero-filled where nothing was read.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try (InputStream inputStream = new FileInputStream(file)) {
            inputStream.read(bytes);
        } catch (IOException e) {
            captureException("getBody()", e);
        }
        return bytes;
    }

    private void logMessage(String message) {
        Log.i(TAG, message);
    }

    private void captureException(String key, Exception ex) {
        // Logs only the exception message under TAG, with no stack trace; callers choose any
        // user-facing text themselves.
        Log.e(TAG, key + ": " + ex.getMessage());
    }
}
