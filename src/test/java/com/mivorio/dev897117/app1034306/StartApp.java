/*
 * Launches one of the app's screens under Robolectric as the system would, with the player service
 * created and bound first, then feeds queued service starts to their services and drains the main
 * looper. After that it walks the visible view tree to print its texts, then draws the decor view
 * into a bitmap and writes it as a PNG. Other tests reuse launch and runServices, which share the
 * static player field, so launch must run before runServices.
 */
package com.mivorio.dev897117.app1034306;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * Starts the app the way Robolectric hosts it: the manifest's MAIN/LAUNCHER activity, or the screen named by
 * -Dscreen=ClassName. It prints the texts that show and saves a PNG of the window under target/. Not a test:
 * surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The player service that launch created and bound. */
    static AudioService player;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty property falls back to the launcher intent; for example,
        // -Dscreen=PlayerActivity resolves to that class in the app's package.
        String screen = System.getProperty("screen", "");
        Intent intent = screen.isEmpty()
                ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, app.getPackageName() + "." + screen);
        // asSubclass throws ClassCastException when the named class is not an Activity.
        Activity activity = launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class));
        runIntentServices();
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        // The size comes from the layout done during launch, so the bitmap covers the whole
        // window.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window saved as " + png.getAbsolutePath());
    }

    /**
     * Does the system's part of a start: the player service a screen binds is created and bound, the screen is
     * created, started, resumed and shown, and the main looper runs until idle.
     */
    static <T extends Activity> T launch(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created before the screen so the binder is registered before the screen
        // calls bindService.
        player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(app, AudioService.class)));
        T activity = Robolectric.buildActivity(screen).setup().get();
        // Runs callbacks posted during setup, such as the service connection, before the caller
        // inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Hands the commands started for the player service to it, as the system would, and runs the main looper. */
    static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Idles first so that starts posted from main-looper callbacks are queued before the loop
        // reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the started-service queue in order; intents for other services are taken off and
        // dropped.
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Every command gets flags 0 and start id 1.
                player.onStartCommand(i, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Hands the requests started for the app's IntentServices (a screen's PlaylistManager) to them on this thread,
     * as the system would on theirs, and runs the main looper until no more are started.
     */
    private static void runIntentServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            Class<?> type = Class.forName(i.getComponent().getClassName());
            // Starts of services that are not IntentServices are taken from the queue and skipped.
            if (IntentService.class.isAssignableFrom(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), i).create().get();
                // getDeclaredMethod finds only a method declared on that exact class, and
                // setAccessible is needed because onHandleIntent is protected.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, i);
            }
            // Requests started while handling this one are queued here and picked up by the same
            // loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void printTexts(View v) {
        // isShown is false when the view or any ancestor is hidden, so the whole subtree is
        // skipped.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
