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
	public final void onError(String error,
							  int statusCode) {
		// Only status codes -3 and -1 keep the error text, stored in lastBadHtml; every other code
		// is dropped without notice.
		switch(statusCode) {
			case -3 :
			case -1 :
				{
					owner.lastBadHtml = error;
					break;
				}
			default :
				break;
		}
	}
}
