/*
 * Keeps an in-memory audio cache map as an Android service and hands the slow work to other
 * services: FileDownloader for downloads, AudioCacheSaver and AudioCacheLoader for writing and
 * reading the map, and DeleteFileTask for removals. Those workers report back through broadcasts,
 * which the three nested receivers catch. The receivers update the item or file state and then
 * send this service's own AudioCache broadcasts. The CacheStore methods pass through to the
 * current map and return empty defaults once onDestroy has nulled it. Switching cache files first
 * saves the loaded one, and pendingFile carries the new name until that save ends.
 */
package com.telvoto.usanewspapers;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
	implements CacheStore {

	/**
	 * The current map. A completed load replaces it whole, and it is null after onDestroy, so
	 * every pass-through method checks it first.
	 */
	CacheStore cache;
	private final Handler handler;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * savingFile names the save in flight, or is "" when none is running. saveCache refuses a
	 * second save of the same name, and saver broadcasts are acted on only when their FILENAME
	 * matches it.
	 */
	boolean saving;
	String savingFile;
	/**
	 * loadingFile names the load in flight, or is "". It plays the same matching role for loader
	 * broadcasts as savingFile does for saver broadcasts.
	 */
	boolean loading;
	String loadingFile;
	/**
	 * Names the file the current map came from. An empty value means nothing has been loaded yet,
	 * so queueLoad can load directly without saving first.
	 */
	String loadedFile;
	/**
	 * Holds the file queueLoad wants next while the save of loadedFile runs. An empty value means
	 * no load is waiting.
	 */
	String pendingFile;
	CacheListener listener;
	
	/**
	 * Sends the whole map inside the intent, so cache must really be an AudioCacheMap or the cast
	 * throws. It does nothing for an empty name, a null cache, or a name already being saved. A
	 * save under a different name replaces savingFile, and results for the earlier save then no
	 * longer match.
	 */
	private void saveCache(final String fileName)
	{
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFile)){
			Intent intent = new Intent(this, AudioCacheSaver.class);
			intent.putExtra("com.telvoto.usanewspapers.extra.AUDIO_CACHE", (AudioCacheMap)cache);
			intent.putExtra("com.telvoto.usanewspapers.extra.FILENAME", fileName);
			saving = true;
			savingFile = fileName;
			startService(intent);
		}
	}
	

	/**
	 * Returns CacheItem.empty() rather than null when no map is present, so callers never need a
	 * null check.
	 */
	@Override
	public final CacheItem getItem(final String fromUri){
		return cache != null? 
				cache.getItem(fromUri): CacheItem.empty();
	}

	@Override
	public final String getCachePath(){
		return cache != null? 
				cache.getCachePath(): "";
	}

	@Override
	public final void setListener(CacheListener listener){
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(final String fromUri, int progress)
	{
		if(cache != null){
			cache.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setItemState(final String fromUri, int progress, CacheState state)
	{
		if(cache != null){
			cache.setItemState(fromUri, progress, state);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheState state)
	{
		if(cache != null){
			cache.setStatus(fromUri, state);
		}
	}

	@Override
	public final void setPath(String fromUri, String toPath)
	{
		if(cache != null){
			cache.setPath(fromUri, toPath);
		}
	}

	/**
	 * FileDownloaderReceiver calls this only after it has marked the item available and
	 * DOWNLOADED, so listeners see a consistent state.
	 */
	final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay)
	{
		Intent intent = new Intent();
		intent.setAction("com.telvoto.usanewspapers.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvoto.usanewspapers.extra.FROM_URI", fromUri);
		intent.putExtra("com.telvoto.usanewspapers.extra.TO_PATH", toPath);
		intent.putExtra("com.telvoto.usanewspapers.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	@Override
	public final void setAvailable(String fromUri, boolean available)
	{
		if(cache != null){
			cache.setAvailable(fromUri, available);
		}
	}

	/**
	 * Returns true either when the file is already on disk (an ALREADY_IN_CACHE broadcast, no
	 * network used) or when a download was started. Returns false for an empty URI, a missing map,
	 * or no connectivity. Passing overwrite=true skips the disk check and always queues a fresh
	 * download.
	 */
	public final boolean download(final String fromUri, boolean overwrite, boolean autoplay)
	{
		if(cache != null && fromUri != null && fromUri.length() > 0){
			if(!overwrite && cache.isCached(fromUri)){
				String path = cache.getPath(fromUri);
				// A cache entry alone is not enough, because its file may have been removed. If
				// the file is gone, control falls through to download it again.
				if((new File(path)).exists()){
					cache.setStatus(fromUri, CacheState.READY);

					Intent intent = new Intent();
					intent.setAction("com.telvoto.usanewspapers.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.telvoto.usanewspapers.extra.FROM_URI", fromUri);
					intent.putExtra("com.telvoto.usanewspapers.extra.TO_PATH", path);
					intent.putExtra("com.telvoto.usanewspapers.extra.AUTOPLAY", autoplay);
					sendBroadcast(intent);
					return true;
				}
			}
			if(ConnectivityChecks.isAvailable()){
				// The item stays QUEUED until the downloader's DOWNLOADING broadcast moves it on.
				cache.setStatus(fromUri, CacheState.QUEUED);
				(new File(cache.getCachePath())).mkdirs();
				// The path is stored before the intent is built, so the getPath call below reads
				// the newly made path.
				cache.setPath(fromUri, cache.makePath(fromUri));
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.telvoto.usanewspapers.extra.FROM_URI", fromUri);
				intent.putExtra("com.telvoto.usanewspapers.extra.TO_PATH", cache.getPath(fromUri));
				intent.putExtra("com.telvoto.usanewspapers.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.telvoto.usanewspapers.extra.AUTOPLAY", autoplay);
				// The downloader is always told not to overwrite, whatever the overwrite argument
				// was.
				intent.putExtra("com.telvoto.usanewspapers.extra.OVERWRITE", false);
				// Tells the downloader to reject text/html responses, such as an HTML page served
				// instead of audio.
				ArrayList<String> mimeToAvoid = new ArrayList<String>();
				mimeToAvoid.add("text/html");
				intent.putStringArrayListExtra("com.telvoto.usanewspapers.extra.UNACCEPTABLE_MIME_TYPES", mimeToAvoid);

				startService(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Shares the ERROR action with broadcastErrorMessage and broadcastFileError. This variant
	 * sends an empty FILE and no ERROR_MESSAGE, so receivers must tell the three apart by their
	 * extras.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.telvoto.usanewspapers.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvoto.usanewspapers.extra.FILE", "");
		sendBroadcast(intent);
	}

	final void broadcastStatusChange(final String fromUri, final CacheState state)
	{
		Intent intent = new Intent();
		intent.setAction("com.telvoto.usanewspapers.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the enum's name(), which a receiver can turn back into a state with
		// CacheState.valueOf.
		intent.putExtra("com.telvoto.usanewspapers.extra.STATUS", state.name());
		intent.putExtra("com.telvoto.usanewspapers.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	final void broadcastDownloading(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.telvoto.usanewspapers.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvoto.usanewspapers.extra.FROM_URI", fromUri);
		intent.putExtra("com.telvoto.usanewspapers.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	@Override
	public final boolean hasItem(String fromUri)
	{
		return cache != null? 
				cache.hasItem(fromUri): false;
	}

	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.telvoto.usanewspapers.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvoto.usanewspapers.extra.FROM_URI", fromUri);
		intent.putExtra("com.telvoto.usanewspapers.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	@Override
	public final boolean isCached(String fromUri)
	{
		return cache != null? 
				cache.isCached(fromUri): false;
	}

	@Override
	public final CacheState getStatus(String fromUri)
	{
		return cache != null? 
				cache.getStatus(fromUri): CacheState.NONE;
	}

	final void broadcastErrorMessage(final String fileName, final String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.telvoto.usanewspapers.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvoto.usanewspapers.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.telvoto.usanewspapers.extra.FILE", fileName);
		sendBroadcast(intent);
	}

	@Override
	public final String getPath(String fromUri)
	{
		return cache != null? 
				cache.getPath(fromUri): "";
	}

	@Override
	public final String getFileName(String fromUri)
	{
		return cache != null? 
				cache.getFileName(fromUri): "";
	}

	@Override
	public final String makePath(String fromUri)
	{
		return cache != null? 
				cache.makePath(fromUri): "";
	}

	/**
	 * Does nothing for an empty name, a null map, or a load of the same name already running. It
	 * does not save the current map first; queueLoad handles that ordering. If this load is the
	 * one queueLoad was holding, pendingFile is cleared because the request is now being served.
	 */
	final void loadCache(final String fileName)
	{
		if(fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFile)){
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.telvoto.usanewspapers.extra.FILENAME", fileName);
			loading = true;
			loadingFile = fileName;
			startService(intent);
			if(fileName.equals(pendingFile)){
				pendingFile = "";
			}
		}
	}
	
	/**
	 * Example with nothing loaded: queueLoad("b.dat") loads at once. With "a.dat" loaded, it sets
	 * pendingFile="b.dat" and saves "a.dat". When that save finishes, is cancelled or fails, the
	 * saver receiver calls loadCache("b.dat"). Asking for the file already loaded just clears any
	 * pending request.
	 */
	public final void queueLoad(final String fileName)
	{
		if(fileName != null && fileName.length() > 0){
			if(loadedFile == null || loadedFile.length() == 0) {
				loadCache(fileName);
			} else {
				if(!fileName.equals(loadedFile)){
					pendingFile = fileName;
					saveCache(loadedFile);
				} else {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * cancel an in-progress download
	 * @param fromUri from-uri of the file we want to cancel downloading if in-progress
	 */
	public final void cancelDownload(final String fromUri)
	{
		if(cache != null && fromUri != null && fromUri.length() > 0){
			// Only an item in the DOWNLOADING state gets a cancel request. QUEUED items, and items
			// in any other state, are left untouched.
			CacheState status = cache.getStatus(fromUri);
			if(status != CacheState.QUEUED &&
					status == CacheState.DOWNLOADING){
				Intent intent = new Intent("com.telvoto.usanewspapers.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				intent.putExtra("com.telvoto.usanewspapers.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}
	/**
	 * Returns true whenever connectivity is available and the URI is cached, even when its path is
	 * empty and nothing is done. If the file exists, deletion runs asynchronously through
	 * DeleteFileTask. Otherwise the entry is marked unavailable and READY at once.
	 */
	public final boolean deleteCached(final String fromUri)
	{
		if(cache != null && fromUri != null && fromUri.length() > 0){
			if(ConnectivityChecks.isAvailable()){
				if(cache.isCached(fromUri)){
					String path = cache.getPath(fromUri);
					if(path != null && path.length() > 0){
						if((new File(path)).exists()){
							(new DeleteFileTask(new DeleteRequest(this, fromUri, path))).execute(new String[]{path});
						} else {
							cache.setAvailable(fromUri, false);
							cache.setStatus(fromUri, CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	final void broadcastSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.telvoto.usanewspapers.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvoto.usanewspapers.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.telvoto.usanewspapers.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvoto.usanewspapers.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.telvoto.usanewspapers.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvoto.usanewspapers.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	final void broadcastFileError(String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.telvoto.usanewspapers.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.telvoto.usanewspapers.extra.FILE", message);
		sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder that wraps this service.
		return new LocalBinder(this);
	}
	
	/**
	 * Starting loadedFile and pendingFile as "" lets the equals and length checks run without a
	 * null guard. The cache starts as a fresh map.
	 */
	public AudioCacheService(){
		loadedFile = "";
		pendingFile = "";
		cache = new AudioCacheMap();
		handler = new Handler();
	}

	/**
	 * Each receiver is created and registered only while its field is null, so a repeated onCreate
	 * does not register it twice. An EMPTY map is swapped for a real one before the
	 * ServiceCacheListener is attached.
	 */
	@Override
	public void onCreate(){
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap();
		}
		cache.setListener(new ServiceCacheListener(this));
		if(downloaderReceiver == null){
			IntentFilter filter = new IntentFilter("com.telvoto.usanewspapers.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.telvoto.usanewspapers.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.telvoto.usanewspapers.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.telvoto.usanewspapers.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if(downloaderReceiver != null){
				registerReceiver(downloaderReceiver, filter);
			}
		}
		if(saverReceiver == null){
			IntentFilter filter = new IntentFilter("com.telvoto.usanewspapers.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.telvoto.usanewspapers.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.telvoto.usanewspapers.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if(saverReceiver != null){
				registerReceiver(saverReceiver, filter);
				// Clears any save-in-flight state when the receiver is registered, so a stale
				// savingFile cannot block or mismatch a later save.
				saving = false;
				savingFile = "";
			}
		}
		if(loaderReceiver == null){
			IntentFilter filter = new IntentFilter("com.telvoto.usanewspapers.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.telvoto.usanewspapers.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.telvoto.usanewspapers.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if(loaderReceiver != null){
				registerReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * Receivers are unregistered first, so results of the save started below never reach this
	 * instance.
	 */
	@Override
	public void onDestroy() {
		if(downloaderReceiver != null){
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null){
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null){
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// Must run before cache is nulled, because saveCache skips when the map is null. If
		// loadedFile is empty, nothing is saved.
		saveCache(loadedFile);
		if(cache != null){
			cache.setListener(null);
		}
		cache = null;
	}
	
	
	/**
	 * Returning true makes Android call onRebind, not onBind, when clients bind again later.
	 */
	@Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }
	
	
	/**
	 * START and SET_ITEM do nothing beyond starting the service. SAVE_CACHE and LOAD_CACHE fall
	 * back to the default cache file when FILENAME is missing or empty. START_NOT_STICKY means the
	 * system will not recreate the service just to resume these commands after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if(action.equals("com.telvoto.usanewspapers.AudioCache.action.START")){
			
		} else if(action.equals("com.telvoto.usanewspapers.AudioCache.action.SAVE_CACHE")){
			String fileName = intent.getStringExtra("com.telvoto.usanewspapers.extra.FILENAME");
			fileName = fileName == null || fileName.length() == 0? "com.telvoto.usanewspapers_cache.dat": fileName;
			saveCache(fileName);
		} else if(action.equals("com.telvoto.usanewspapers.AudioCache.action.LOAD_CACHE")){
			String fileName = intent.getStringExtra("com.telvoto.usanewspapers.extra.FILENAME");
			fileName = fileName == null || fileName.length() == 0? "com.telvoto.usanewspapers_cache.dat": fileName;
			loadCache(fileName);
		} else if(action.equals("com.telvoto.usanewspapers.AudioCache.action.SET_ITEM")){
			
		} else if(action.equals("com.telvoto.usanewspapers.AudioCache.action.DOWNLOAD")){
			String fromUri = intent.getStringExtra("com.telvoto.usanewspapers.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.telvoto.usanewspapers.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.telvoto.usanewspapers.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoplay);
		} else if(action.equals("com.telvoto.usanewspapers.AudioCache.action.DELETE")){
			String fromUri = intent.getStringExtra("com.telvoto.usanewspapers.extra.FROM_URI");
			deleteCached(fromUri);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Treats SAVED, CANCELLED and ERROR alike apart from the broadcast it sends on. Each clears
	 * the save state and then starts any pending load, so a failed save still lets the queued load
	 * go ahead. Broadcasts for any other file are ignored.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.telvoto.usanewspapers.AudioCacheSaver.broadcast.SAVED".equals(action)){
				String filename = intent.getStringExtra("com.telvoto.usanewspapers.extra.FILENAME");
				if(filename != null && filename.equals(service.savingFile)){
					service.broadcastSaved(filename);
					service.saving = false;
					service.savingFile = "";
					// The save state is cleared before the load starts, so loadCache sees no save
					// in progress.
					if(service.pendingFile != null && service.pendingFile.length() > 0){
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			}else if("com.telvoto.usanewspapers.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
				String filename = intent.getStringExtra("com.telvoto.usanewspapers.extra.FILENAME");
				if(filename != null && filename.equals(service.savingFile)){
					service.broadcastCancelled(filename);
					service.saving = false;
					service.savingFile = "";
					if(service.pendingFile != null && service.pendingFile.length() > 0){
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			}else if("com.telvoto.usanewspapers.AudioCacheSaver.broadcast.ERROR".equals(action)){
				String filename = intent.getStringExtra("com.telvoto.usanewspapers.extra.FILENAME");
				if(filename != null && filename.equals(service.savingFile)){
					service.broadcastError();
					service.saving = false;
					service.savingFile = "";
					if(service.pendingFile != null && service.pendingFile.length() > 0){
						service.loadCache(service.pendingFile);
						service.pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Acts only for URIs the map still holds. It reads service.cache without a null check and
	 * depends on being unregistered in onDestroy before the map is nulled.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.telvoto.usanewspapers.FileDownloader.broadcast.DOWNLOADING".equals(action)){
				String fromUri = intent.getStringExtra("com.telvoto.usanewspapers.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						service.cache.hasItem(fromUri)){
					String toPath = intent.getStringExtra("com.telvoto.usanewspapers.extra.TO_PATH");
					service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
					service.broadcastDownloading(fromUri, toPath);
				}
			}

			if("com.telvoto.usanewspapers.FileDownloader.broadcast.DOWNLOADED".equals(action)){
				String fromUri = intent.getStringExtra("com.telvoto.usanewspapers.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						service.cache.hasItem(fromUri)){
					String toPath = intent.getStringExtra("com.telvoto.usanewspapers.extra.TO_PATH");
					// Availability is set before the status, so anything reacting to DOWNLOADED
					// already sees the item as available.
					service.cache.setAvailable(fromUri, true);
					service.cache.setStatus(fromUri, CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.telvoto.usanewspapers.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fromUri, toPath, autoplay);
				}
			}else if("com.telvoto.usanewspapers.FileDownloader.broadcast.CANCELLED".equals(action)){
				String fromUri = intent.getStringExtra("com.telvoto.usanewspapers.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						service.cache.hasItem(fromUri)){
					service.cache.setStatus(fromUri, CacheState.CANCELLED);
				}
			}else if("com.telvoto.usanewspapers.FileDownloader.broadcast.ERROR".equals(action)){
				String fromUri = intent.getStringExtra("com.telvoto.usanewspapers.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0 &&
						service.cache.hasItem(fromUri)){
					service.cache.setStatus(fromUri, CacheState.ERROR);
					String message = intent.getStringExtra("com.telvoto.usanewspapers.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is sent on in the FILE extra through
					// broadcastFileError. Otherwise the generic error with an empty FILE is sent.
					if(message != null && message.length() > 0){
						service.broadcastFileError(message);
					} else {
						service.broadcastError();
					}
				}
			}
		}
	}

	/**
	 * On LOADED, this replaces service.cache with the map carried in the broadcast. On CANCELLED
	 * or ERROR, loadedFile and the existing map are left as they were.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.telvoto.usanewspapers.AudioCacheLoader.broadcast.LOADED".equals(action)){
				String filename = intent.getStringExtra("com.telvoto.usanewspapers.extra.FILENAME");
				if(filename != null && filename.equals(service.loadingFile)){
					// loadedFile is updated, so later queueLoad calls compare against the file
					// just loaded and save it before any switch.
					service.loadedFile = filename;
					service.cache = (AudioCacheMap)intent.getParcelableExtra("com.telvoto.usanewspapers.extra.AUDIO_CACHE");
					if(filename.equals(service.pendingFile)){
						service.pendingFile = "";
					}
					// The unparceled map is a new object, so it needs its own listener. The one
					// attached in onCreate belongs to the map it replaced.
					service.cache.setListener(new CacheChangeListener(this));
					service.broadcastLoaded(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			}else if("com.telvoto.usanewspapers.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
				String filename = intent.getStringExtra("com.telvoto.usanewspapers.extra.FILENAME");
				if(filename != null && filename.equals(service.loadingFile)){
					service.broadcastCancelled(filename);
					service.loading = false;
					service.loadingFile = "";
				}
			}else if("com.telvoto.usanewspapers.AudioCacheLoader.broadcast.ERROR".equals(action)){
				String filename = intent.getStringExtra("com.telvoto.usanewspapers.extra.FILENAME");
				if(filename != null && filename.equals(service.loadingFile)){
					service.broadcastError();
					service.loading = false;
					service.loadingFile = "";
				}
			}
		}
	}
}
