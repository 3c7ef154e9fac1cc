/*
 * Fills the owner's track info fields for one item from a looked-up result, then refreshes the
 * playlist view and shows dialog 2.
 */
package com.lorrerel.klash;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Audio612586 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio612586 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Close the progress dialog.
		owner.removeDialog(3);
		owner.stopTimeBlink();
		owner.trackInfoTitle = item.title;
	
		// A null result leaves artist, album and year as empty strings rather than null, while
		// title and description still come from the item.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		owner.startRefreshAnimation();
		// Show the track info dialog.
		owner.showDialog(2);
	}

}
