package com.telvoto.usanewspapers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;

import com.actionbarsherlock.view.ActionProvider;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

/**
 * This is a provider for a share action. It is responsible for creating views
 * that enable data sharing and also to show a sub menu with sharing options if
 * the hosting item is placed on the overflow menu.
 */
public class ShareActionProvider extends ActionProvider {

	// Share target listener
	ShareHistoryListener shareHistoryListener;

	// Listener registered on the share history model
	private DataModelChangeListener mShareChooserCallback;

	// The number of activities to show in the submenu.
	private int mMaxShownActivityCount = 4;

	// The listener for the menu item clicks.
	private final ShareMenuItemOnMenuItemClickListener itemClickListener = new ShareMenuItemOnMenuItemClickListener(
			this);

	// The name of the share history file.
	String historyFileName = "share_history.xml";

	final Context mContext;

	/**
	 * Creates a new instance.
	 * 
	 * @param context
	 *            Context for accessing resources.
	 */
	public ShareActionProvider(Context context) {
		super(context);
		mContext = context;
	}

	/**
	 * Sets the share intent on the share history model.
	 * 
	 * @param shareIntent
	 *            The share intent.
	 * @see Intent#ACTION_SEND
	 * @see Intent#ACTION_SEND_MULTIPLE
	 */
	public final void setShareIntent(Intent shareIntent) {
		// The model is fetched by the current file name on each call, so the intent goes to
		// whichever history file is set at that moment.
		ActivityChooserModel historyManager = ActivityChooserModel
				.get(mContext, historyFileName);
		historyManager.setIntent(shareIntent);
	}

	/**
	 * Sets the file name of a share history file. A share history file keeps
	 * track of the user choosing a particular component for a specific action.
	 * 
	 * @param historyFileName
	 *            The file name of the share history.
	 */
	public final void setShareHistoryFileName(String historyFileName) {
		this.historyFileName = historyFileName;
		// The chooser callback is registered only if a share history listener is already set. The
		// callback is created once and reused.
		if (shareHistoryListener != null) {
			// Create our listener lazily
			if (mShareChooserCallback == null) {
				mShareChooserCallback = new ShareChooserCallback(this);
			}
			ActivityChooserModel historyManager = ActivityChooserModel
					.get(mContext, this.historyFileName);
			historyManager.setListener(mShareChooserCallback);

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.view.ActionProvider#hasSubMenu ()
	 */
	@Override
	public boolean hasSubMenu() {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.view.ActionProvider#onCreateActionView()
	 */
	@Override
	public View onCreateActionView() {
		// Create the view and set its data model.
		ActivityChooserModel dataModel = ActivityChooserModel.get(mContext,
				historyFileName);
		ActivityChooserView view = new ActivityChooserView(mContext);
		view.setDataModel(dataModel);
		// Lookup and set the expand action icon.
		TypedValue outTypedValue = new TypedValue();
		// With resolveRefs true, resourceId names the final drawable even when the theme value is
		// a reference.
		mContext.getTheme().resolveAttribute(R.attr.actionModeShareDrawable,
				outTypedValue, true);
		Drawable drawable = mContext.getResources().getDrawable(
				outTypedValue.resourceId);
		view.setExpandIcon(drawable);
		view.setProvider(this);
		view.refresh();
		view.initialize();
		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.view.ActionProvider#onPrepareSubMenu(com.actionbar
	 * sherlock .view.SubMenu)
	 */
	@Override
	public void onPrepareSubMenu(SubMenu subMenu) {

		// Clear since the order of items may change.
		subMenu.clear();

		ActivityChooserModel dataModel = ActivityChooserModel
				.get(mContext, historyFileName);
		PackageManager packageManager = mContext.getPackageManager();

		int availableActivityCount = dataModel.getActivityCount();
		// Example: with the limit of 4, six activities show 4 items plus a "see all" submenu.
		// Three activities show all 3 and no submenu, and zero leaves the menu empty.
		int maxActivityCount = Math.min(availableActivityCount,
				mMaxShownActivityCount);

		// Populate the sub-menu with a sub set of the activities.
		for (int i = 0; i < maxActivityCount; i++) {
			ResolveInfo activity = dataModel.getActivity(i);
			// Item id and order both equal the activity's index in the data model.
			MenuItem item = subMenu.add(Menu.NONE, i, i,
					activity.loadLabel(packageManager));
			item.setIcon(activity.loadIcon(packageManager));
			item.setOnMenuItemClickListener(itemClickListener);
		}

		// The "see all" entry takes id and order maxActivityCount, right after the last direct
		// item. It lists every activity, including those already shown above.
		if (maxActivityCount < availableActivityCount) {
			// Add a sub-menu for showing all activities as a list item.
			SubMenu allActivities = subMenu.addSubMenu(
					Menu.NONE,
					maxActivityCount,
					maxActivityCount,
					mContext.getString(R.string.activity_chooser_view_see_all));

			for (int i = 0; i < availableActivityCount; i++) {
				ResolveInfo activity = dataModel.getActivity(i);
				MenuItem sub_item = allActivities.add(Menu.NONE, i, i,
						activity.loadLabel(packageManager));
				sub_item.setIcon(activity.loadIcon(packageManager));
				sub_item.setOnMenuItemClickListener(itemClickListener);
			}
		}
	}
}
