/*
 * Checks the first launch with no stored session. Right after onCreate, before start, the window
 * shows the loading text; once the activity is started, resumed and visible, the sign-in screen
 * appears with its account-creation link.
 */
package com.solledor.android;

import static org.junit.Assert.assertFalse;

import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensOnLoadingThenSignInWithoutStoredSession() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        ArrayList<View> loading = new ArrayList<>();
        controller.get().getWindow().getDecorView().findViewsWithText(loading,
                "Opening your account\u2026", View.FIND_VIEWS_WITH_TEXT);
        assertFalse(loading.isEmpty());
        Robot robot = new Robot(controller.start().resume().visible());
        robot.await("Sign in to Northstar");
        robot.await("Create an account on the website");
    }
}
