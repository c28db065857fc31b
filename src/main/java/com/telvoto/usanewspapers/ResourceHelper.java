/*
 * Finds a drawable by its resource name at run time through getIdentifier, rather than by a
 * compiled R id.
 */
package com.telvoto.usanewspapers;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Looks the app's drawables up by name.
 */
final class ResourceHelper {

	/** Returns null when the app has no drawable of that name. */
	Drawable getIcon(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
		// getIdentifier returns 0 when no drawable has that name.
		return id == 0 ? null : context.getResources().getDrawable(id);
	}
}
