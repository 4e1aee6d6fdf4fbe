/*
 * MetadataCallback for Audio128078 that fills the track info from a MetadataResult and falls back
 * to empty strings when the result is null. The title and description always come from the
 * captured item.
 */
package com.SelnoRen.FullKicauLovebird;

final class Audio128078TrackInfoHandler implements MetadataCallback
{
    final Audio128078 activity;
    final AudioItem item;
    
    Audio128078TrackInfoHandler(Audio128078 audio128078, AudioItem audioitem)
    {
		super();
        activity = audio128078;
        item = audioitem;
    }

	@Override
	public final void onMetadataResult(MetadataResult metadataresult)
    {
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
        activity.clearTrackInfo();
        // The title always comes from the item, never from the metadata result.
        activity.trackInfoTitle = item.title;
        // A null result is shown as empty summary, details and notes instead of null text.
        if(metadataresult != null)
        {
            activity.trackInfoArtist = metadataresult.artist;
            activity.trackInfoAlbum = metadataresult.album;
            activity.trackInfoYear = metadataresult.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always empty here, whatever the result holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoFields();
        // Set before showDialog(2), after all info fields are filled.
        activity.showingTrackInfo = true;
        // Here the display reset runs after the fields and the flag are set, just before dialog 2
        // is shown.
        activity.resetTrackInfoDisplay();
        activity.showDialog(2);
    }
}
