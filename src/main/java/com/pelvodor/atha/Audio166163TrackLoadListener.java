package com.pelvodor.atha;

final class Audio166163TrackLoadListener implements
		ArtworkTask.AudioInfoListener {
	final Audio166163 owner;
	
	final AudioItem item;
	
	Audio166163TrackLoadListener(Audio166163 audio,
						         AudioItem audioItem) {
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onResult(AudioInfoResult result) {
		owner.showTrackInfoLater(item,
							result);
	}
	
	@Override
	public final void onError(String error,
							  int statusCode) {
		// Only status codes -3 and -1 keep the error text, stored in lastHtml; every other code is
		// dropped without notice.
		switch(statusCode) {
			case -3 :
			case -1 :
				{
					owner.lastHtml = error;
					break;
				}
			default :
				break;
		}
	}
}
