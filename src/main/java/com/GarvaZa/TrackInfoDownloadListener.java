package com.GarvaZa;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    final Radio113637 owner;
    final AudioItem item;

    TrackInfoDownloadListener(final Radio113637 owner_, final AudioItem item) {
        this.owner = owner_;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        // Only these two codes store the HTML on the owner. Other errors are ignored.
        if (responseCode == -3 || responseCode == -1) {
                owner.lastBadHtml = html;
        }
    }
}
