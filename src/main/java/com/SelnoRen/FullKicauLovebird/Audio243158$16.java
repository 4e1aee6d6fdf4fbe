/*
 * Handles metadata fetch callbacks for one audio item: the finished result goes to access$2900
 * with the item, and the page HTML is stored only for codes -3 and -1.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio243158$16 implements MetadataFetcher.FetchListener
{
	final Audio243158 activity;
	final AudioItem item;

	Audio243158$16(Audio243158 audioActivity, AudioItem audioItem)
	{
		this.activity = audioActivity;
		this.item = audioItem;
	}

	@Override
	public final void onFetchComplete(FetchResult result)
	{
		Audio243158.access$2900(this.activity, this.item, result);
	}

	@Override
	public final void onPageFetched(String page, int code)
	{
		if ((code == -3) || (code == -1))
		{
			this.activity.lastPageHtml = page;
		}
	}
}
