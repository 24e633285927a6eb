package com.mivorio.dev897117.app1034306;

//Callback passed to the stream info loader
//Receives stream info asynchronously
final class StreamInfoLoadCallback implements StreamInfoTask.ItemListener
{
	//Fields -----------------------------------------------------------------

	//Activity that shows the info
	final Audio594679 audio;

	//Item the info was requested for
	final AudioItem item;


	//Constructors -----------------------------------------------------------

	StreamInfoLoadCallback(Audio594679 theA, AudioItem theItem)
	{
		audio = theA;
		item = theItem;
	}


	//Methods ----------------------------------------------------------------

	@Override
	public final void onLoaded(TrackInfo2 result)
	{
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int exception_id)
	{
		//Keep the message for these error codes
	    if (exception_id == -3 || exception_id == -1)
	    {
	    	// Only codes -1 and -3 keep the html message. Any other code leaves lastBadHtml as
	    	// it was, and this callback shows nothing on error.
	    	audio.lastBadHtml = html;
	    }
	}
}
