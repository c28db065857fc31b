/*
 * Immutable. parse is the only source of values besides the EMPTY sentinel, and every failure
 * yields that same instance, which callers compare by identity.
 */
package com.telvoto.usanewspapers;

import java.util.Locale;

/** What a SHOUTcast server's status page (7.html) tells of its stream. */
final class StreamMetadata {

	/**
	 * Zero counts and an empty title, so a caller that formats it anyway gets zeros and a blank
	 * title.
	 */
	private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

	private final int currentListeners;
	private final int status;
	private final int peakListeners;
	private final int maxListeners;
	private final int uniqueListeners;
	private final int bitrate;
	private final String songTitle;

	private StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
		int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance that stands for a page that could not be had or read. */
	static StreamMetadata empty() {
		return EMPTY;
	}

	/**
	 * Reads a 7.html page, whose body holds "current,status,peak,max,unique,bitrate,song title";
	 * the song title is the rest of the body, commas and all. Gives empty() for any other page.
	 */
	static StreamMetadata parse(String page) {
		String lower = page.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		// Searching for the closing tag from the opening tag's index keeps an earlier closing tag
		// from matching; when start is -1 the search starts at 0, and the start check below
		// catches it.
		int end = lower.indexOf("</body>", start);
		if (start < 0 || end < 0) {
			return EMPTY;
		}
		// The limit of 7 keeps commas inside the title, so a body of 5,1,9,100,4,128,A, B gives
		// the title "A, B"; six fields or fewer give EMPTY.
		String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
		if (fields.length < 7) {
			return EMPTY;
		}
		try {
			return new StreamMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
				number(fields[3]), number(fields[4]), number(fields[5]), fields[6]);
		} catch (NumberFormatException e) {
			return EMPTY;
		}
	}

	private static int number(String field) {
		// Spaces around a number are allowed; any other non-digit text throws, and parse turns
		// that into EMPTY.
		return Integer.parseInt(field.trim());
	}

	int getCurrentListeners() {
		return currentListeners;
	}

	/** 1 while the server has a source feeding the stream, 0 when it has none. */
	int getStatus() {
		return status;
	}

	int getPeakListeners() {
		return peakListeners;
	}

	int getMaxListeners() {
		return maxListeners;
	}

	int getUniqueListeners() {
		return uniqueListeners;
	}

	int getBitrate() {
		return bitrate;
	}

	String getSongTitle() {
		return songTitle;
	}
}
