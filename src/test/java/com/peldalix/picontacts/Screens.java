package com.peldalix.picontacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.peldalix.picontacts.host.Host;
import com.peldalix.picontacts.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** Moves between the app's screens as a user would, for the job tests. */
class Screens {

	private static final long FRAME_MILLIS = 16;
	static final int COPY_ITEM = 3, MOVE_ITEM = 4;

	final Host host;
	/** The activity that openStarted started last. */
	ActivityController<? extends Activity> lastStarted;

	Screens(Host host) {
		this.host = host;
	}

	/** Opens the drawer with the home button, taps the item's row and lets the drawer close and the screen load. */
	void openDrawerItem(MainActivity activity, int position) {
		toggleDrawer(activity);
		tapItem((AdapterView<?>) activity.findViewById(R.id.left_drawer), position);
		drawFrames(activity);
	}

	/** Opens the drawer with the home button, or closes it when it is open. */
	void toggleDrawer(MainActivity activity) {
		shadowOf(activity).clickMenuItem(android.R.id.home);
		drawFrames(activity);
	}

	/** Draws the window for a while, as the screen does, so that a sliding drawer gets where it goes. */
	void drawFrames(Activity activity) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int frame = 0; frame < 40; frame++) {
			passTime(FRAME_MILLIS);
			activity.getWindow().getDecorView().draw(canvas);
		}
		host.settle();
	}

	/** A finger's tap on the row at the position. */
	void tapItem(AdapterView<?> view, int position) {
		touch(view, position, ViewConfiguration.getTapTimeout());
	}

	void longPressItem(AdapterView<?> view, int position) {
		touch(view, position, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout());
	}

	// a finger goes down on the row's centre, stays there for the time given and lifts
	private void touch(AdapterView<?> list, int position, long millis) {
		passTime(FRAME_MILLIS); // the screen shows the list's latest rows
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null || row.getBottom() > list.getHeight()) {
			list.setSelection(position);
			passTime(FRAME_MILLIS);
			row = list.getChildAt(position - list.getFirstVisiblePosition());
		}
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long downTime = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
		passTime(millis + FRAME_MILLIS);
		list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		passTime(ViewConfiguration.getPressedStateDuration() + FRAME_MILLIS);
		host.settle();
	}

	// time passes a frame at a time, so that what one step posts runs in its own turn
	private static void passTime(long millis) {
		for (long passed = 0; passed < millis; passed += FRAME_MILLIS) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MILLIS));
		}
	}

	static void select(Spinner spinner, String text) {
		spinner.setSelection(Host.itemTexts(spinner).indexOf(text));
	}

	/** Opens the drawer item and lets the source account's list load. */
	void openWithSource(MainActivity activity, int item, String from) {
		openDrawerItem(activity, item);
		select(activity.allAccountsSpinner, from);
		host.settle();
	}

	/** Opens Copy or Move, picks the source account, ticks all, picks the target and confirms. */
	void copyOrMove(MainActivity activity, int item, String from, String to) {
		chooseCopyOrMove(activity, item, from, to);
		confirmDialog();
	}

	/** Copy or Move up to the confirmation that it asks for. */
	void chooseCopyOrMove(MainActivity activity, int item, String from, String to) {
		openWithSource(activity, item, from);
		click(activity, item == COPY_ITEM ? R.id.accba_select_all_button : R.id.amcba_select_all_button);
		select((Spinner) activity.findViewById(item == COPY_ITEM ? R.id.copy_to_spinner : R.id.move_to_spinner), to);
		click(activity, item == COPY_ITEM ? R.id.accba_copy_contacts_button : R.id.amcba_move_contacts_button);
	}

	/** Takes the step, then presses home before the work that it starts has run, lets it run with the app away and comes back. */
	void leaveWhileItRuns(ActivityController<? extends Activity> controller, Runnable step) {
		host.holdServices = true;
		step.run();
		controller.pause().saveInstanceState(new Bundle()).stop();
		host.holdServices = false;
		host.settle();
		controller.restart().resume();
		host.settle();
	}

	void click(Activity activity, int id) {
		passTime(FRAME_MILLIS); // the screen shows the latest views
		activity.findViewById(id).performClick();
		host.settle();
	}

	void clickMenuItem(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	/** Starts the activity that the caller asked for last and returns it. */
	@SuppressWarnings("unchecked")
	<T extends Activity> T openStarted(Activity caller) {
		Intent intent = shadowOf(caller).peekNextStartedActivity();
		try {
			lastStarted = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
			host.settle();
			return (T) lastStarted.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Hands the finished activity's result back to the caller, as Android does. */
	void returnResult(Activity caller, Activity finished) {
		ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
		ShadowActivity shadowFinished = shadowOf(finished);
		shadowOf(caller).receiveResult(request.intent, shadowFinished.getResultCode(), shadowFinished.getResultIntent());
		host.settle();
	}

	/** Clicks the shown view (an action or dialog button, say) whose text is the given one. */
	void clickText(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView().getRootView(), text);
		if (view == null) {
			throw new AssertionError("nothing shows " + text);
		}
		view.performClick();
		host.settle();
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Presses the positive button of the dialog on show. */
	void confirmDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	static ArrayList<String> items(Activity activity, int id) {
		return Host.itemTexts((AdapterView<?>) activity.findViewById(id));
	}

	static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
