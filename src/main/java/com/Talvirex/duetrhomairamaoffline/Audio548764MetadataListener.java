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

	/**
	 * Any other status code leaves lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String badHtml, int status) {
		// Only the failure codes -3 and -1 keep the returned text
		if (status == -3 || status == -1) {
			owner.lastBadHtml = badHtml;
		}
	}
}
