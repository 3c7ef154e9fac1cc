package com.lorrerel.klash;

final class Audio612575TrackInfoWithoutTags implements Runnable
{
	final Audio612575 owner;
	final AudioItem item;
	
	Audio612575TrackInfoWithoutTags(Audio612575 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same result as a null TrackInfo in Audio612575TrackInfoListener: everything beyond title and description is
		// blank, then dialog 2 is shown.
		owner.removeDialog(3);
		owner.stopBlinking();
		owner.showRefreshAction();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshList();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
