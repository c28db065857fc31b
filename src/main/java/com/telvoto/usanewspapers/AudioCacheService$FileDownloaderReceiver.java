package com.telvoto.usanewspapers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	
	final AudioCacheService service;

	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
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
				if(message != null && message.length() > 0){
					service.broadcastFileError(message);
				} else {
					service.broadcastError();
				}
			}
		}
	}
}
