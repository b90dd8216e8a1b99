package mic.app.gastosdiarios_clasico;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import servers.Servers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine (README): Robolectric is the host. It starts the replacement servers of
 * stubs/servers, launches the launcher activity with the launcher intent, runs the main looper, starts each
 * activity that the app starts in turn, prints the screen it reached and saves a picture of it as
 * target/screen.png. Run only by the README's start command.
 * With -Dstart.taps it taps the views so named in turn, then starts the app again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // The replacement servers (stubs/servers) on this machine, and the app's setting that points at them.
        Servers servers = new Servers(new File("target/servers"));
        app.getSharedPreferences("store_values", Context.MODE_PRIVATE).edit().putString("server_url", servers.getUrl()).commit();
        Activity activity = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
        // -Dstart.taps=id,id,...: taps those views in turn, as a user would, then starts the app again.
        String taps = System.getProperty("start.taps", "");
        if (activity != null && !taps.isEmpty()) {
            for (String name : taps.split(",")) {
                System.out.println("START: on " + activity.getClass().getSimpleName() + ", tap " + name);
                activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName())).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                activity = follow(shadowOf(app).getNextStartedActivity(), activity);
            }
            System.out.println("START: started again");
            activity = follow(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null);
        }
        if (activity == null) return;
        System.out.println("START: screen reached: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START: picture of the screen: " + file.getAbsolutePath());
    }

    /** Starts the intent's activity and each one that it starts in turn; gives the last (or current, if none). */
    @SuppressWarnings("unchecked")
    private Activity follow(Intent intent, Activity current) {
        for (int i = 0; intent != null && i < 10; i++) {
            if (intent.getComponent() == null) {
                System.out.println("START: the app asks the system for " + intent.getAction());
                intent = shadowOf(app).getNextStartedActivity();
                continue;
            }
            String name = intent.getComponent().getClassName();
            Class<? extends Activity> type;
            try {
                type = (Class<? extends Activity>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                System.out.println("START: " + name + " is not in the build yet: the app can't start it.");
                break;
            }
            current = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            intent = shadowOf(app).getNextStartedActivity();
        }
        return current;
    }
}
