package com.pelvodor.atha;

final class Audio166162TrackLoadListener implements
		ArtworkTask.AudioInfoListener {
	final Audio166162 owner;
	
	final AudioItem item;
	
	Audio166162TrackLoadListener(Audio166162 audio,
						         AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(AudioInfoResult result) {
		owner.showTrackInfo(item,
							result);
	}
	
	@Override
	public final void onError(String url,
							  int code) {
		// Only status codes -3 and -1 keep the stream URL, stored in lastBadHtml; every other code
		// is dropped without notice.
		switch(code) {
			case -3 :
			case -1 :
				{
					owner.lastBadHtml = url;
					break;
				}
			default :
				break;
		}
	}
}
