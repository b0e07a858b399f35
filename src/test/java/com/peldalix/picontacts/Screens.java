package com.peldalix.picontacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.AdapterView;

import com.peldalix.picontacts.host.Host;
import com.peldalix.picontacts.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Moves between the app's screens as a user would, for the job tests. */
class Screens {

	final Host host;

	Screens(Host host) {
		this.host = host;
	}

	/** Opens the drawer item at the position and lets its screen load. */
	void openDrawerItem(MainActivity activity, int position) {
		AdapterView<?> drawer = (AdapterView<?>) activity.findViewById(R.id.left_drawer);
		drawer.performItemClick(null, position, position);
		host.settle();
	}

	void tapItem(AdapterView<?> view, int position) {
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
		host.settle();
	}

	void click(Activity activity, int id) {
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
			T started = (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
					.setup().get();
			host.settle();
			return started;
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
