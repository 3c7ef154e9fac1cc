package com.lorrerel.klash;

/**
 * Only codes -3 and -1 store s in activity.mLastBad7Html; -5 and any other code are ignored.
 */
final class Audio612587StreamInfoListener
	implements MetadataTask2.LoadListener
{

	final Audio612587 activity;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackInfo2 loadresult)
	{
		activity.showTrackInfo2(item, loadresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		case -5: 
		default:
			break;

		case -3: 
			// falls through
		case -1: 
			activity.mLastBad7Html = s;
			break;
		}
	}

	Audio612587StreamInfoListener(Audio612587 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}
}
