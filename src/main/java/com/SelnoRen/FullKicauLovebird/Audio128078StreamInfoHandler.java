/*
 * Relays a successful fetch to the static Audio128078.deliverTrackInfo together with the captured
 * activity and item. A failed fetch only stores the response message in the activity for two error
 * codes; it neither closes dialogs nor shows anything.
 */
package com.SelnoRen.FullKicauLovebird;

/**
 * Listener for fetching info on one AudioItem. The item captured here is the one passed on
 * together with the fetched FetchResult.
 */
final class Audio128078StreamInfoHandler implements MetadataFetcher.FetchListener
{
    /**
     * The activity and item are fixed at construction, so a late callback still reports on the
     * item that was requested.
     */
    final Audio128078 activity;
    final AudioItem item;
    
    Audio128078StreamInfoHandler(Audio128078 audio128078, AudioItem audioitem)
    {
		super();
        activity = audio128078;
        item = audioitem;
    }
    
    /**
     * Called when the information has successfully been fetched.
     * @param info The {@link FetchResult} with the information.
     */
    @Override
    public final void onFetched(FetchResult info)
    {
    	// The static helper takes the activity explicitly because this handler is a separate
    	// class, not an inner one.
    	Audio128078.deliverTrackInfo(activity, item, info);
    }

	/**
	 * Called when the information has not been successfully fetched.
	 * @param responseMessage The response message, if it could be retrieved. Otherwise <code>null</code>.
	 * @param errorResult The error code.
	 */
	@Override
	public final void onFetchError(String responseMessage, int errorResult)
    {
		// Keep the response message for these error codes
		if (errorResult == -3 || errorResult == -1)
		{
			// Only codes -3 and -1 keep the message, which may be null. Other codes leave
			// lastBadHtml unchanged.
			activity.lastBadHtml = responseMessage;
		}
    }
}
