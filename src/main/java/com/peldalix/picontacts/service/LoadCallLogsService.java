package com.peldalix.picontacts.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.peldalix.picontacts.main.AppManager;
import com.peldalix.picontacts.model.CallLogModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

/**
 * IntentService that reads the call log, newest first, groups the calls by day into
 * AppManager.callLogCollection (day text to that day's calls, newest day first) and broadcasts
 * "com.peldalix.picontacts.calllogsba".
 */
public class LoadCallLogsService extends IntentService {

	private static final String[] CALL_LOG_PROJECTION = {
		Calls.NUMBER,
		Calls.TYPE,
		Calls.CACHED_NAME,
		Calls.CACHED_NUMBER_TYPE,
		Calls.CACHED_NUMBER_LABEL,
		Calls.DATE,
		Calls.DURATION
	};

	private AppManager myAppManager = AppManager.getInstance();

	public LoadCallLogsService() {
		super("LoadCallLogsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final LinkedHashMap<String, ArrayList<CallLogModel>> callLogsByDay = new LinkedHashMap<String, ArrayList<CallLogModel>>();
		Cursor callLogCursor = getContentResolver().query(Calls.CONTENT_URI, CALL_LOG_PROJECTION, null, null, Calls.DATE + " DESC");
		if (callLogCursor == null) {
			Log.e("getContentResolver", "query() returned a null cursor");
		}
		else {
			DateFormat dayFormat = DateFormat.getDateInstance(DateFormat.FULL);
			DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
			while (callLogCursor.moveToNext()) {
				CallLogModel myCallLogModel = new CallLogModel();
				myCallLogModel.number = callLogCursor.getString(callLogCursor.getColumnIndex(Calls.NUMBER));
				myCallLogModel.name = callLogCursor.getString(callLogCursor.getColumnIndex(Calls.CACHED_NAME));
				myCallLogModel.callType = callTypeText(callLogCursor.getInt(callLogCursor.getColumnIndex(Calls.TYPE)));
				int numberTypeColumnIndex = callLogCursor.getColumnIndex(Calls.CACHED_NUMBER_TYPE);
				if (!callLogCursor.isNull(numberTypeColumnIndex)) {
					myCallLogModel.numberType = Phone.getTypeLabel(getResources(), callLogCursor.getInt(numberTypeColumnIndex),
							callLogCursor.getString(callLogCursor.getColumnIndex(Calls.CACHED_NUMBER_LABEL))).toString();
				}
				Date callDate = new Date(callLogCursor.getLong(callLogCursor.getColumnIndex(Calls.DATE)));
				myCallLogModel.date = dateFormat.format(callDate);
				myCallLogModel.time = timeFormat.format(callDate);
				myCallLogModel.duration = DateUtils.formatElapsedTime(callLogCursor.getLong(callLogCursor.getColumnIndex(Calls.DURATION)));

				// rows come newest first, so the days are inserted newest first
				String day = dayFormat.format(callDate);
				if (!callLogsByDay.containsKey(day)) {
					callLogsByDay.put(day, new ArrayList<CallLogModel>());
				}
				callLogsByDay.get(day).add(myCallLogModel);
			}
			callLogCursor.close();
		}

		// The fragment reads and clears the collection on the UI thread, so it is filled there, and
		// the broadcast follows it.
		myAppManager.mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				myAppManager.callLogCollection.clear();
				myAppManager.callLogCollection.putAll(callLogsByDay);
				LocalBroadcastManager.getInstance(LoadCallLogsService.this).sendBroadcast(new Intent("com.peldalix.picontacts.calllogsba"));
			}
		});
	}

	private String callTypeText(int type) {
		switch (type) {
		case Calls.INCOMING_TYPE:
			return "incoming";
		case Calls.OUTGOING_TYPE:
			return "outgoing";
		case Calls.MISSED_TYPE:
			return "missed";
		default:
			return null;
		}
	}
}
