/*
 * Callback that copies a tag lookup result for one AudioItem into Audio612575's trackInfo fields
 * and opens dialog 2. A null TrackInfo yields empty artist, album and year; title and description
 * always come from the item, and the shoutcast field is cleared on both paths.
 */
package com.lorrerel.klash;

final class Audio612575TrackInfoListener implements TrackInfoCallback
{
	final Audio612575 owner;
	final AudioItem item;
	
	Audio612575TrackInfoListener(Audio612575 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are set before refreshList, and showingTrackInfo before showRefreshAction.
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showRefreshAction();
		owner.showDialog(2);
	}
}
