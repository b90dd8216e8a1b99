package mic.app.gastosdiarios_clasico.server;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body that uploads the whole local database to the "Daily Expenses 4" backend: the same
 * routing fields as the login, the user, and the tables as CreateJsonBackup writes them.
 */
public class CreateJsonDatabase {
    private static final String TAG = "SERVER_DE4";
    private final Context context;

    public CreateJsonDatabase(Context context) {
        this.context = context;
    }

    public JSONObject getParamsDatabase(int fkSubscription, int version, String email) {
        JSONObject params = new JSONObject();
        try {
            JSONObject user = new JSONObject();
            user.put("table", "user_accounts");
            user.put("fk_subscription", fkSubscription);
            user.put("email", email);

            params.put("type_request", "json_database");
            params.put("server", "MAIN");
            params.put("get", "save_database");
            params.put("version", version);
            params.put("user", user);
            params.put("content", new CreateJsonBackup(context).getJsonDatabase(String.valueOf(fkSubscription)));
        } catch (JSONException e) {
            Log.e(TAG, "getParamsDatabase(): " + e.getMessage());
        }
        return params;
    }
}
