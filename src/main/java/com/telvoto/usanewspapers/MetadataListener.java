package com.telvoto.usanewspapers;

/** Receives what StreamInfoTask read from a stream server's status page. */
interface MetadataListener {

	/** Called on the main thread; metadata is StreamMetadata.empty() when the page could not be had. */
	void onMetadataReady(StreamMetadata metadata);
}
