package com.fendenia.ar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.farsitel.bazaar.BillingService;
import com.fendenia.ar.app.AppConfig;
import com.fendenia.ar.app.MenuActivity;
import com.fendenia.ar.darsyar6.R;
import com.fendenia.ar.service.ApiService;
import com.fendenia.ar.service.GsonProvider;
import com.fendenia.ar.service.License;
import com.fendenia.ar.service.LicenseManager;
import com.fendenia.ar.service.UpdateManager;
import com.fendenia.server.AppServer;
import com.karumi.dexter.DexterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/** Shared test helpers: the app's singletons reset, the server and store stand-ins, a license, waiting. */
public class TestSupport {
    /** Clears the app's process-wide singletons, which outlive one test in Robolectric's sandbox. */
    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{ApiService.class, AppConfig.class, LicenseManager.class,
                UpdateManager.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(EventBus.class, "defaultInstance", null);
        System.clearProperty("vuforia.camera.targets");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the server stand-in and points the app at it (read when ApiService is built). */
    public static AppServer startServer() throws Exception {
        AppServer server = new AppServer();
        server.start();
        System.setProperty("darsyar.server.url", server.getBaseUrl());
        return server;
    }

    /** Registers the store's billing stand-in for the Intent the app binds (the host's part). */
    public static void registerStore() {
        Intent intent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.farsitel.bazaar", BillingService.class.getName()),
                Robolectric.setupService(BillingService.class).onBind(intent));
    }

    /** Runs the main looper (and lets real background threads work) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean())
                return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached");
    }

    /** Waits until the activity starts another one, and returns its Intent. */
    public static Intent waitForStartedActivity(Activity activity) throws InterruptedException {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Stores a license as LicenseManager's update stores one that the server issued: the AR engine then starts. */
    public static void storeLicense() {
        AppConfig.getInstance().setLicense(GsonProvider.getGson().fromJson("{\"id\":1,\"license_key\":\"test-key\"}", License.class));
    }

    /** Taps the packet; Dexter's activity asks for the camera (denied unless granted); returns what opened then. */
    public static Intent tapThroughDexter(MenuActivity menu, int position) throws Exception {
        ((RecyclerView) menu.findViewById(R.id.packet_list)).getChildAt(position).performClick();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, waitForStartedActivity(menu)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(dexter).getLastRequestedPermission();
        if (request != null && shadowOf(dexter).getNextStartedActivity() != null) // the system's request screen
            dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(menu).getNextStartedActivity();
    }
}
