package com.GarvaZa;

final class TrackInfoDownloadListener implements StreamInfoTask2.DownloadListener {
    /** The screen that shows the looked-up info and keeps the page that could not be used. */
    interface Owner {
        void showTrackInfo(AudioItem item, TrackInfo2 trackInfo);

        void setLastBadHtml(String html);
    }

    final Owner owner;
    final AudioItem item;

    TrackInfoDownloadListener(final Owner owner_, final AudioItem item) {
        this.owner = owner_;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String html, final int responseCode) {
        // Only these two codes store the HTML on the owner. Other errors are ignored.
        if (responseCode == -3 || responseCode == -1) {
                owner.setLastBadHtml(html);
        }
    }
}
