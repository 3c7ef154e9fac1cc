/*
 * Relays a metadata load for one AudioItem to Audio612575: a loaded TrackInfo2 goes to
 * showTrackInfo, and error codes -3 or -1 save the given text in lastBadHtml, while other codes
 * are ignored.
 */
package com.lorrerel.klash;

final class Audio612575StreamInfoListener implements MetadataTask2.LoadListener
{
	final Audio612575 owner;
	final AudioItem item;
	
	Audio612575StreamInfoListener(Audio612575 activity, AudioItem item)
	{
		this.owner = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(TrackInfo2 result)
	{
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		if ((errorCode == -3) || (errorCode == -1))
		{
			owner.lastBadHtml = html;
		}
	}
}
