package com.telvoto.usanewspapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;

	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.telvoto.usanewspapers.AudioCacheLoader.broadcast.LOADED".equals(action)){
			String filename = intent.getStringExtra("com.telvoto.usanewspapers.extra.FILENAME");
			if(filename != null && filename.equals(service.loadingFile)){
				service.loadedFile = filename;
				service.cache = (AudioCacheMap)intent.getParcelableExtra("com.telvoto.usanewspapers.extra.AUDIO_CACHE");
				if(filename.equals(service.pendingFile)){
					service.pendingFile = "";
				}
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
