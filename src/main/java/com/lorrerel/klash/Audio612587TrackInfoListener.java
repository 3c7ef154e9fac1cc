/*
 * Writes a TrackInfo for one item into Audio612587's mTrackInfo fields after removing dialog 3. It
 * then refreshes the list, sets mShowingTrackInfo, starts the refresh animation and shows dialog
 * 2.
 */
package com.lorrerel.klash;

final class Audio612587TrackInfoListener
	implements TrackInfoCallback
{

	final Audio612587 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.mTrackInfoTitle = item.title;
		// With a null TrackInfo, artist, album and year become empty strings. Shoutcast is emptied
		// in both cases.
		if (trackinfo != null)
		{
			activity.mTrackInfoArtist = trackinfo.artist;
			activity.mTrackInfoAlbum = trackinfo.album;
			activity.mTrackInfoYear = trackinfo.year;
		} else
		{
			activity.mTrackInfoArtist = "";
			activity.mTrackInfoAlbum = "";
			activity.mTrackInfoYear = "";
		}
		activity.mTrackInfoShoutcast = "";
		activity.mTrackInfoDescription = item.description;
		activity.refreshList();
		activity.mShowingTrackInfo = true;
		activity.startRefreshAnimation();
		activity.showDialog(2);
	}

	Audio612587TrackInfoListener(Audio612587 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}
}
