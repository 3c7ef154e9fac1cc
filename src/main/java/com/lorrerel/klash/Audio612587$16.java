package com.lorrerel.klash;

/**
 * Only codes -3 and -1 store s in this$0.mLastBad7Html; -5 and any other code are ignored.
 */
final class Audio612587$16
	implements MetadataTask2.LoadListener
{

	final Audio612587 this$0;
	final AudioItem val$item;

	@Override
	public final void onLoaded(TrackInfo2 loadresult)
	{
		this$0.showTrackInfo2(val$item, loadresult);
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
			this$0.mLastBad7Html = s;
			break;
		}
	}

	Audio612587$16(Audio612587 audio, AudioItem audioitem)
	{
		this$0 = audio;
		val$item = audioitem;
	}
}
