package com.lorrerel.klash;

/**
 * Shows the track info dialog with only the item's title and description; the other fields are
 * blanked.
 */
final class ShowEmptyTrackInfoTask implements Runnable {

	final Audio612586 owner;
	final AudioItem item;
	
	ShowEmptyTrackInfoTask(Audio612586 owner, AudioItem item){
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Close the progress dialog.
		owner.removeDialog(3);
		owner.stopTimeBlink();
		// The refresh animation starts before the fields are filled; the dialog still shows last.
		owner.startRefreshAnimation();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshPlaylistView();
		owner.showingTrackInfo = true;
		// Show the track info dialog.
		owner.showDialog(2);
	}

}
