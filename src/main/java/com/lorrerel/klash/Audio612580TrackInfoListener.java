/*
 * Callback that copies a tag lookup result for one AudioItem into Audio612580's trackInfo fields,
 * refreshes the adapter, shows the refresh action and opens dialog 2. A null TrackInfo yields
 * empty artist, album and year; title and description always come from the item.
 */
package com.lorrerel.klash;

final class Audio612580TrackInfoListener implements TrackInfoCallback {

	final Audio612580 owner;

	final AudioItem item;

	Audio612580TrackInfoListener(Audio612580 activity, AudioItem item) {
		this.owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.stopBlinking();
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshAdapter();
		this.owner.showingTrackInfo = true;
		this.owner.showRefreshAction();
		this.owner.showDialog(2);
	}
}
