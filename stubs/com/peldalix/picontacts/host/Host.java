package com.peldalix.picontacts.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Application;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.peldalix.picontacts.R;
import com.peldalix.picontacts.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;

/**
 * The phone that the app runs on under Robolectric: installs the stand-ins (contacts, call log
 * and SIM providers, accounts, mounted external storage; the SMS shadow comes from
 * robolectric.properties), runs the services that the app starts as Android would (Robolectric
 * only records them), and lets the main looper and the background threads work until a
 * condition holds.
 */
public class Host {

	public static final String GOOGLE = "com.google";
	public static final Uri SIM = Uri.parse("content://icc/adn");
	// a slow machine may first load many classes within one wait
	private static final long LONGEST_WAIT_MILLIS = 60000;

	private final Application application = RuntimeEnvironment.getApplication();
	private final ArrayList<ServiceController<? extends Service>> runningServices = new ArrayList<ServiceController<? extends Service>>();
	private int startId;
	/** While set, services that the app starts wait, as long work does on a phone, until it is cleared. */
	public boolean holdServices;

	public Host() {
		Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(ContactsContract.AUTHORITY);
		Robolectric.buildContentProvider(CallLogProviderStandIn.class).create(CallLog.AUTHORITY);
		Robolectric.buildContentProvider(SimPhonebookStandIn.class).create("icc");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(AccountManager.get(application)).addAuthenticator(
				new AuthenticatorDescription(GOOGLE, application.getPackageName(), 0, R.drawable.ic_launcher, 0, 0));
		SmsManagerStandIn.sentMessages.clear();
		// Each test is a fresh process: the support library's LocalBroadcastManager keeps its
		// receivers in a static instance that Robolectric does not reset.
		try {
			java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public ContentResolver resolver() {
		return application.getContentResolver();
	}

	public void addAccount(String name) {
		shadowOf(AccountManager.get(application)).addAccount(new Account(name, GOOGLE));
	}

	/** Inserts a contact of the given account (null for none) and returns its contact id. */
	public long addContact(String accountName, String name, String phone, String email) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue("account_name", accountName).withValue("account_type", accountName == null ? null : GOOGLE).build());
		ops.add(dataRow("vnd.android.cursor.item/name").withValue("data1", name).build());
		if (phone != null) {
			ops.add(dataRow("vnd.android.cursor.item/phone_v2").withValue("data1", phone).withValue("data2", 2).build());
		}
		if (email != null) {
			ops.add(dataRow("vnd.android.cursor.item/email_v2").withValue("data1", email).withValue("data2", 1).build());
		}
		try {
			long rawContactId = Long.parseLong(resolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri.getLastPathSegment());
			android.database.Cursor cursor = resolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "contact_id" },
					"_id = ?", new String[] { String.valueOf(rawContactId) }, null);
			cursor.moveToFirst();
			long contactId = cursor.getLong(0);
			cursor.close();
			return contactId;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Puts an entry on the SIM card. */
	public void addSimEntry(String name, String number) {
		ContentValues values = new ContentValues();
		values.put("tag", name);
		values.put("number", number);
		resolver().insert(SIM, values);
	}

	private static ContentProviderOperation.Builder dataRow(String mimeType) {
		return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference("raw_contact_id", 0).withValue("mimetype", mimeType);
	}

	public ActivityController<MainActivity> launchMainActivity() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		return controller;
	}

	/** Runs the main looper and the started services until nothing is left to do. */
	public void settle() {
		int quietRounds = 0;
		long deadline = System.currentTimeMillis() + LONGEST_WAIT_MILLIS;
		while (quietRounds < 5 && System.currentTimeMillis() < deadline) {
			quietRounds = step() ? 0 : quietRounds + 1;
		}
	}

	/** Runs the main looper and the started services until the condition holds (a minute at most). */
	public void settleUntil(Callable<Boolean> condition) {
		long deadline = System.currentTimeMillis() + LONGEST_WAIT_MILLIS;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("the condition did not hold in time");
				}
				step();
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		settle();
	}

	// one round: idle the main looper, start what the app started, destroy what stopped itself
	private boolean step() {
		boolean busy = false;
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while (!holdServices && (intent = shadowOf(application).getNextStartedService()) != null) {
			busy = true;
			startService(intent);
		}
		for (Iterator<ServiceController<? extends Service>> it = runningServices.iterator(); it.hasNext();) {
			ServiceController<? extends Service> controller = it.next();
			busy = true;
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				it.remove();
			}
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return busy;
	}

	/** What each item of a list, grid or spinner shows: the texts of its views, joined by spaces. */
	public static ArrayList<String> itemTexts(AdapterView<?> adapterView) {
		ArrayList<String> items = new ArrayList<String>();
		for (int i = 0; i < adapterView.getAdapter().getCount(); i++) {
			StringBuilder text = new StringBuilder();
			appendTexts(adapterView.getAdapter().getView(i, null, adapterView), text);
			items.add(text.toString().trim());
		}
		return items;
	}

	private static void appendTexts(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append(' ');
		}
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				appendTexts(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		try {
			Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			runningServices.add(Robolectric.buildService(serviceClass, intent).create().startCommand(0, ++startId));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
