/*
 * Fills the activity's track-info fields from one item and its metadata result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio243158$17 implements MetadataCallback
{
	final Audio243158 activity;
	final AudioItem item;

	Audio243158$17(Audio243158 audioActivity, AudioItem audioItem)
	{
		this.activity = audioActivity;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataReceived(MetadataResult metadataResult)
	{
		this.activity.removeDialog(3);
		Audio243158.access$4500(this.activity);
		this.activity.trackInfoTitle  = this.item.title;
		// Without a result, artist, album and year are set to empty strings, so values from an
		// earlier track are not shown.
		if (metadataResult != null)
		{
			this.activity.trackInfoArtist = metadataResult.artist;
			this.activity.trackInfoAlbum = metadataResult.album;
			this.activity.trackInfoYear = metadataResult.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// There is never shoutcast text here.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		Audio243158.access$4300(this.activity);
		this.activity.showingTrackInfo = true;
		Audio243158.access$4700(this.activity);
		this.activity.showDialog(2);
	}
}
