/*
 * Walks the launch path the way a device does: it starts SplashActivity from a launcher Intent,
 * then builds each next activity from the Intent the current one starts, until MenuActivity. Each
 * screen's name and visible, non-empty texts are printed on the way. A local AppServer and the
 * registered billing service are running for the whole walk.
 */
package com.fendenia.ar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fendenia.ar.app.MenuActivity;
import com.fendenia.ar.app.SplashActivity;
import com.fendenia.server.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * Starts the app in its host, as Android starts the launcher activity, and prints each screen it
 * reaches with the texts it shows. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppServer server = TestSupport.startServer();
        TestSupport.registerStore();
        // The host's media framework: every source plays for two seconds.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // Ends only at MenuActivity; if a screen never starts another, waitForStartedActivity
        // throws after its retries.
        while (true) {
            print(screen);
            if (screen instanceof MenuActivity)
                break;
            Intent next = TestSupport.waitForStartedActivity(screen);
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            // Advances the main looper by half a second, so delayed posts of the new screen can
            // run before it is printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        server.stop();
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getSimpleName() + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // A view that is GONE or INVISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Each non-empty text goes on its own indented line, in depth-first view order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append("\n   ").append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
