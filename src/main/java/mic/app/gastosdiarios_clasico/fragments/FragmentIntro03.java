package mic.app.gastosdiarios_clasico.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityMain;
import mic.app.gastosdiarios_clasico.utils.AlarmNotification;

/**
 * Last intro page. Its start button saves the first-run flags, schedules the alarm and opens the
 * main screen.
 */
public class FragmentIntro03 extends Fragment {

    private static final String TAG = "FRAGMENT_INTRO";

    private Activity activity;
    private Context context;
    private Animation animationWait;
    private AnimationDrawable animationPush;

    public FragmentIntro03() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_intro_03, container, false);

        // Get animation push button
        animationPush = (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.animation_start_button);
        // Wait button animation
        animationWait = AnimationUtils.loadAnimation(context, R.anim.rotate);

        ImageView button = view.findViewById(R.id.imageButton);
        // The drawable starts in onResume and stops in onPause, so it only animates while the page
        // is visible.
        button.setImageDrawable(animationPush);

        // Set listener to start button
        button.setOnClickListener(v -> {
            // Start wait button animation
            button.setImageResource(R.drawable.wait_button);
            // The wait image rotates during the one-second delay before leaving.
            button.startAnimation(animationWait);
            // Save preferences
            savePreferences();
            // Runnable
            final Handler handler = new Handler(Looper.getMainLooper());
            // Execute
            handler.postDelayed(() -> {
                // Start alarm notification
                AlarmNotification alarm = new AlarmNotification(context, false);
                // The alarm is scheduled inside the delayed task, before the main screen starts,
                // so it is set even if starting the activity fails.
                alarm.set(20, 30);
                // Catch IllegalStateException if the fragment is no longer attached
                try {
                    // Start activity
                    startActivityMain();
                } catch (IllegalStateException e) {
                    Log.i(TAG, "error: " + e.getMessage());
                }
            }, 1000);
        });

        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Start animation push button
        animationPush.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop animation push button
        animationPush.stop();
    }

    private void savePreferences() {
        // Store shared preferences
        SharedPreferences preferences = context
                .getSharedPreferences("store_values", Context.MODE_PRIVATE);
        //Stores a record of the first time the app
        // runs and editors activate the first time open
        preferences.edit().putBoolean("first_open", false).apply();
        // Each flag uses its own editor and apply. first_open false keeps the intro from showing
        // again, and tour_add_expense true enables that tour in the main screen.
        preferences.edit().putBoolean("tour_add_expense", true).apply();
    }

    private void startActivityMain() {
        // Start ActivityMain and close the current activity
        Intent intent = new Intent(activity, ActivityMain.class);
        // CLEAR_TOP removes screens above ActivityMain only if it is already in the task. finish()
        // is still needed so the intro activity is not left on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        activity.finish();
    }

}
