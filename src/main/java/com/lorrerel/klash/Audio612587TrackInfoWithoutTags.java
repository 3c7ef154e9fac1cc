package com.lorrerel.klash;

final class Audio612587TrackInfoWithoutTags
	implements Runnable
{

	final Audio612587 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
        // This sets the same fields as the null-trackinfo path in Audio612587TrackInfoListener, but starts the
        // refresh animation before setting them.
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.startRefreshAnimation();
        activity.mTrackInfoTitle = item.title;
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        activity.refreshList();
        activity.mShowingTrackInfo = true;
        activity.showDialog(2);
    }

	Audio612587TrackInfoWithoutTags(Audio612587 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}
}
