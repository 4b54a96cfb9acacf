/*
 * Runs AppUpdatePrompt against the Play Core FakeAppUpdateManager on a Robolectric MainActivity.
 * The tests check that a dialog appears when an update is available and not otherwise, that a
 * second one is not stacked while one shows, and that its positive button starts the immediate
 * flow. After each check the main looper is idled, so the fake's task result reaches the success
 * listener before anything is asserted.
 */
package com.example.webviewapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePromptTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs tasks that setup left queued, so each test starts from an idle looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The fake goes in through the two-argument constructor, so the prompt asks only the fake and
     * nothing else.
     */
    private AppUpdatePrompt check(FakeAppUpdateManager updates) {
        AppUpdatePrompt prompt = new AppUpdatePrompt(controller.get(), updates);
        prompt.checkInBackground();
        shadowOf(Looper.getMainLooper()).idle();
        return prompt;
    }

    @Test
    public void storeWithoutUpdateShowsNothingThroughTheLifecycle() {
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        check(new FakeAppUpdateManager(controller.get()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        controller.pause().stop().destroy();
    }

    @Test
    public void availableUpdateIsPromptedOnceAndStartsTheImmediateFlow() {
        FakeAppUpdateManager updates = new FakeAppUpdateManager(controller.get());
        // setUpdateAvailable(2) makes the fake report an update with version code 2 as available.
        updates.setUpdateAvailable(2);
        AppUpdatePrompt prompt = check(updates);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(controller.get().getString(R.string.update_message),
                shadowOf(dialog).getMessage().toString());

        // A second check while the dialog is showing must not open another one, so the
        // shown-dialog count stays at 1.
        prompt.checkInBackground();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // Dismissing closes the dialog and starts no update flow.
        prompt.dismiss();
        assertFalse(dialog.isShowing());
        assertFalse(updates.isImmediateFlowVisible());

        // dismiss also cleared the prompt's dialog field, so this check shows a fresh dialog whose
        // positive button opens the immediate flow in the fake.
        prompt.checkInBackground();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updates.isImmediateFlowVisible());
    }
}
