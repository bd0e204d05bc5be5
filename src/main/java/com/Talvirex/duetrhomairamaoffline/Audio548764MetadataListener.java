/*
 * Forwards stream-metadata results for one AudioItem to its owner. A result shows the track info,
 * an error with either of two codes records the uri in lastBadHtml, and other error codes change
 * nothing.
 */
package com.Talvirex.duetrhomairamaoffline;

final class Audio548764MetadataListener implements StreamMetadataTask.ResultListener {
	final Audio548764 owner;
	final AudioItem item;

	Audio548764MetadataListener(Audio548764 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StationInfo loadResult) {
		owner.showTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String uri, int status) {
		// Only the two failure codes keep the returned uri
		if (status == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || status == StreamMetadataTask.ERROR_UNREACHABLE) {
			owner.lastBadHtml = uri;
		}
	}
}
