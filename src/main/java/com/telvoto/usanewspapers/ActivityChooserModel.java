/*
 * Ranks the activities that can take a share intent by how often the user picked each, keeping the
 * picks in a private file named by the caller. get hands out one shared model per file name.
 * setIntent queries the package manager and sorts. chooseActivity appends a pick, rewrites the
 * whole file, sorts again and tells the listener. The history list is read once at construction
 * and grows on every pick, so the counts last across runs.
 */
package com.telvoto.usanewspapers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The share targets of one history file: the activities that take the share intent, ranked by
 * how often each was chosen. The history is the file's lines, one chosen component per line, in
 * the app's private storage.
 */
final class ActivityChooserModel {

	// One model per history file name.
	static final Map<String, ActivityChooserModel> lists = new HashMap<String, ActivityChooserModel>();

	private final Context context;
	private final String historyFileName;
	/**
	 * Every pick ever made, oldest first, one flattened component name per entry; a repeated entry
	 * is what makes a target weigh more.
	 */
	private final List<String> history = new ArrayList<String>();
	private final List<WeightedResolveInfo> activities = new ArrayList<WeightedResolveInfo>();
	/**
	 * setIntent must run before chooseActivity, whose share intent is copied from this one.
	 */
	private Intent intent;
	private DataModelChangeListener listener;

	private ActivityChooserModel(Context context, String historyFileName) {
		this.context = context;
		this.historyFileName = historyFileName;
		readHistory();
	}

	static ActivityChooserModel get(Context context, String historyFileName) {
		ActivityChooserModel list = lists.get(historyFileName);
		if (list == null) {
			// The application context is kept because the model lives on in the static map after
			// the screen that asked for it.
			list = new ActivityChooserModel(context.getApplicationContext(), historyFileName);
			lists.put(historyFileName, list);
		}
		return list;
	}

	void setIntent(Intent intent) {
		this.intent = intent;
		activities.clear();
		// Flags 0 returns every matching activity, not only those in the default category.
		List<ResolveInfo> infos = context.getPackageManager().queryIntentActivities(intent, 0);
		for (ResolveInfo info : infos) {
			activities.add(new WeightedResolveInfo(this, info));
		}
		sortActivities();
	}

	void setListener(DataModelChangeListener listener) {
		this.listener = listener;
	}

	int getActivityCount() {
		return activities.size();
	}

	ResolveInfo getActivity(int index) {
		return activities.get(index).resolveInfo;
	}

	/**
	 * Records the choice of the target at index and returns the share intent aimed at it.
	 */
	Intent chooseActivity(int index) {
		// The index refers to the current sorted order, so the component is read before the sort
		// below can move it.
		ComponentName component = componentOf(getActivity(index));
		Intent chosen = new Intent(intent);
		chosen.setComponent(component);
		history.add(component.flattenToString());
		writeHistory();
		sortActivities();
		if (listener != null) {
			listener.onChoiceChanged(this, chosen);
		}
		return chosen;
	}

	private static ComponentName componentOf(ResolveInfo info) {
		ActivityInfo activity = info.activityInfo;
		return new ComponentName(activity.packageName, activity.name);
	}

	// Each target weighs as many times as it was chosen; the sort is stable, so ties keep the
	// package manager's order.
	private void sortActivities() {
		for (WeightedResolveInfo activity : activities) {
			// e.g. with history [a, b, a], a's target weighs 2 and b's weighs 1; a target never
			// picked weighs 0.
			activity.weight = Collections.frequency(history, componentOf(activity.resolveInfo).flattenToString());
		}
		Collections.sort(activities);
	}

	private void readHistory() {
		try {
			// With no file yet, openFileInput throws an IOException; it is caught below and the
			// history stays empty.
			BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(historyFileName), "UTF-8"));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					history.add(line);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// No history yet.
		}
	}

	private void writeHistory() {
		try {
			// MODE_PRIVATE replaces the earlier file, so every line is written again on each pick.
			OutputStream out = context.openFileOutput(historyFileName, Context.MODE_PRIVATE);
			try {
				for (String line : history) {
					out.write((line + "\n").getBytes("UTF-8"));
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// The choice still counts for this run.
		}
	}
}
