package com.example.xczczdy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Opens the app's screens as Android does: each intent resolved against the manifest. */
final class Screens {
    private Screens() {}

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // With this set, starting an intent that no manifest activity matches throws instead of
        // being recorded silently.
        shadowOf(app).checkActivities(true);
        return app;
    }

    /** Starts the activity the manifest maps the intent to. */
    static <T extends Activity> T open(Intent intent) throws Exception {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        assertNotNull("no activity for " + intent, info);
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) Class.forName(info.activityInfo.name);
        // The activity gets a copy, so later changes to the caller's intent don't reach it.
        return Robolectric.buildActivity(type, new Intent(intent)).setup().get();
    }

    /** Launches the app from its launcher entry; the main screen asks for the login at once. */
    static MainActivity launch() throws Exception {
        return open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName()));
    }

    /** Opens the screen that the given one started last. */
    static <T extends Activity> T next(Activity from) throws Exception {
        // Peeking leaves the intent queued. back() removes it later, so each screen opened this
        // way needs one back().
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertNotNull("nothing started", intent);
        return open(intent);
    }

    /** Hands the result of a finished screen back to the one that started it. */
    static void back(Activity caller, Activity done) {
        // This removes the oldest started intent, so the result is paired with that request.
        Intent request = shadowOf(caller).getNextStartedActivity();
        shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until a background thread's message has made the condition true. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 10 s. Idling the main looper delivers messages posted by
        // background threads, which is what lets the condition change.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    static int count(String sql, String... args) {
        try (dbHelper db = new dbHelper(app()); Cursor c = db.getReadableDatabase().rawQuery(sql, args)) {
            // Expects a query that always yields a row, such as a COUNT; an empty result fails
            // here.
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Opens the login screen the main screen asked for, once it has read the users. */
    static LoginActivity loginScreen(MainActivity main) throws Exception {
        LoginActivity login = next(main);
        // The user field stays empty until the users have been read off the main thread.
        await(() -> !text(login, R.id.edt_User).isEmpty());
        return login;
    }

    static void logIn(LoginActivity login, String user, String pwd) {
        type(login, R.id.edt_User, user);
        type(login, R.id.edt_Pwd, pwd);
        click(login, R.id.btn_Login);
    }

    /** Launches the app and logs in as the built-in admin. */
    static MainActivity loggedIn() throws Exception {
        MainActivity main = launch();
        LoginActivity login = loginScreen(main);
        // Relies on an admin account with password "1" existing in a fresh database.
        logIn(login, "admin", "1");
        back(main, login);
        return main;
    }
}
