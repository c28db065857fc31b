/*
 * Has one constant, NONE, and no other states.
 */
package com.telvoto.usanewspapers;

/**
 * How far a screen's WebView has loaded its page.
 */
enum WebViewLoadState {
	NONE
}
