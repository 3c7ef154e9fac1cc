package com.lorrerel.klash;

final class Audio612587$17
	implements TrackInfoCallback
{

	final Audio612587 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// A null trackinfo sets artist, album and year to empty strings instead of keeping the
		// earlier values; dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.stopBlinking();
		this$0.mTrackInfoTitle = val$item.title;
		if (trackinfo != null)
		{
			this$0.mTrackInfoArtist = trackinfo.artist;
			this$0.mTrackInfoAlbum = trackinfo.album;
			this$0.mTrackInfoYear = trackinfo.year;
		} else
		{
			this$0.mTrackInfoArtist = "";
			this$0.mTrackInfoAlbum = "";
			this$0.mTrackInfoYear = "";
		}
		this$0.mTrackInfoShoutcast = "";
		this$0.mTrackInfoDescription = val$item.description;
		this$0.refreshList();
		this$0.mShowingTrackInfo = true;
		this$0.startRefreshAnimation();
		this$0.showDialog(2);
	}

	Audio612587$17(Audio612587 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}
}
