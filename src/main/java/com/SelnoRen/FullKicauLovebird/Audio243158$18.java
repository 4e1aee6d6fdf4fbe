/*
 * Shows track info for one item using only its title and description, after removing dialog 3.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio243158$18 implements Runnable
{
	final Audio243158 activity;
	final AudioItem item;

	Audio243158$18(Audio243158 audioActivity, AudioItem audioItem)
	{
		this.activity = audioActivity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Audio243158.access$4500(this.activity);
		Audio243158.access$4700(this.activity);
		this.activity.trackInfoTitle = this.item.title;
		// These fields are cleared so that values from an earlier track don't appear in dialog 2.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio243158.access$4300(this.activity);
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
