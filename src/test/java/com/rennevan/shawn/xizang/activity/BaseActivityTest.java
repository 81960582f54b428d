package com.rennevan.shawn.xizang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

	@Test
	public void showDialogShowsOneDialogAndCancelDialogHidesIt() {
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		// cancelDialog before any showDialog does nothing and must not throw.
		activity.cancelDialog();
		assertEquals(0, ShadowDialog.getShownDialogs().size());

		activity.showDialog();
		// A second showDialog while one is showing opens no further dialog.
		activity.showDialog();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		activity.cancelDialog();
		activity.cancelDialog();
		assertFalse(dialog.isShowing());
		// After hiding, showDialog shows the same dialog instance again rather than a new one.
		activity.showDialog();
		assertTrue(dialog.isShowing());
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}
}
