/*
 * Backs a list view with a Playlist that the adapter holds by reference. getCount and getItem read
 * that playlist on every call, so swapping it through setPlaylist and notifying redraws every row.
 * getView reuses a recycled row or inflates rowLayout, then fills its text1 and text2 views from
 * the item at that position.
 */
package com.telvoto.usanewspapers;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * A radio screen's list: one row per station of its playlist, with the station's title and
 * description; the current station's title is bold.
 */
final class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id names a row slot and not a station.
		return position;
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		if (row == null) {
			row = inflater.inflate(rowLayout, parent, false);
		}
		// A null playlist gives a count of 0, so the list asks for no rows and getView never
		// reaches the null playlist.
		AudioItem item = getItem(position);
		TextView title = row.findViewById(android.R.id.text1);
		title.setText(item.getTitle());
		// The bold title follows isCurrentTrack, so the bold only moves when the list redraws; the
		// service receiver calls notifyDataSetChanged after each state change for that.
		title.setTypeface(null, playlist.isCurrentTrack(position) ? Typeface.BOLD : Typeface.NORMAL);
		((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
		return row;
	}
}
