package com.solledor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/** Drives MainActivity as a user does: it waits on the main looper while the app's workers run. */
final class Robot {
    static final String EMAIL = "user@example.com";
    static final String PASSWORD = "correct horse battery";

    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    Robot() {
        this(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Lets the app's clock run on by the given time, as when the user waits. */
    static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /**
     * Ends any tunnel a test left running; NorthstarTunnel lives as long as the process, which
     * here spans the tests.
     */
    static void disconnectTunnel() throws Exception {
        Future<?> stop = Executors.newSingleThreadExecutor().submit(() -> {
            NorthstarTunnel.get(RuntimeEnvironment.getApplication()).disconnect();
            return null;
        });
        waitFor("the tunnel to stop", stop::isDone);
        stop.get();
    }

    Robot(ActivityController<MainActivity> controller) {
        this.controller = controller;
        activity = controller.get();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // The app's clock moves with the wait, so its timers and checks run as on a phone.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException interrupted) {
                throw new AssertionError(interrupted);
            }
        }
        fail("Timed out waiting for " + what);
    }

    View root() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** Views in the top window whose text or content description contains the given text. */
    List<View> all(String text) {
        ArrayList<View> found = new ArrayList<>();
        root().findViewsWithText(found, text,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.removeIf(view -> !view.isShown());
        // Exact matches first, so "Sign in" finds the button before "Sign in to Northstar".
        found.sort((one, two) -> Boolean.compare(!exact(one, text), !exact(two, text)));
        return found;
    }

    private static boolean exact(View view, String text) {
        return view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || text.contentEquals(String.valueOf(view.getContentDescription()));
    }

    boolean shows(String text) {
        return !all(text).isEmpty();
    }

    View await(String text) {
        try {
            waitFor("\"" + text + "\"", () -> shows(text));
        } catch (AssertionError missing) {
            throw new AssertionError(missing.getMessage() + "; the screen shows " + screen(root()));
        }
        return all(text).get(0);
    }

    /** The texts and descriptions on screen, for a failure message. */
    private static List<String> screen(View view) {
        List<String> texts = new ArrayList<>();
        if (!view.isShown()) return texts;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(String.valueOf(((TextView) view).getText()));
        } else if (view.getContentDescription() != null) {
            texts.add("[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                texts.addAll(screen(((ViewGroup) view).getChildAt(index)));
            }
        }
        return texts;
    }

    void tap(String text) {
        await(text);
        // The first match that is, or sits in, something pressable takes the tap.
        for (View view : all(text)) {
            while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            if (view.hasOnClickListeners()) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("Nothing pressable shows \"" + text + "\"");
    }

    void type(int field, String text) {
        ArrayList<EditText> fields = new ArrayList<>();
        collect(root(), fields);
        fields.get(field).setText(text);
    }

    EditText field(int index) {
        ArrayList<EditText> fields = new ArrayList<>();
        collect(root(), fields);
        return fields.get(index);
    }

    String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }

    /** Android's VPN consent, as given once by the user (Robolectric starts without it). */
    static void grantVpnConsent() {
        ShadowVpnService.setPrepareResult(null);
    }

    void signIn() {
        await("Sign in to Northstar");
        type(0, EMAIL);
        type(1, PASSWORD);
        tap("Sign in");
        await("Your servers");
    }

    private static void collect(View view, List<EditText> fields) {
        if (view instanceof EditText) fields.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                collect(((ViewGroup) view).getChildAt(index), fields);
            }
        }
    }
}
