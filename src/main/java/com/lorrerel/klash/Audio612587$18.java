package com.lorrerel.klash;

final class Audio612587$18
	implements Runnable
{

	final Audio612587 this$0;
	final AudioItem val$item;

	@Override
	public final void run()
	{
        // This sets the same fields as the null-trackinfo path in Audio612587$17, but starts the
        // refresh animation before setting them.
        this$0.removeDialog(3);
        this$0.stopBlinking();
        this$0.startRefreshAnimation();
        this$0.mTrackInfoTitle = val$item.title;
        this$0.mTrackInfoArtist = "";
        this$0.mTrackInfoAlbum = "";
        this$0.mTrackInfoYear = "";
        this$0.mTrackInfoShoutcast = "";
        this$0.mTrackInfoDescription = val$item.description;
        this$0.refreshList();
        this$0.mShowingTrackInfo = true;
        this$0.showDialog(2);
    }

	Audio612587$18(Audio612587 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}
}
