/*
 * Binds a stream-info callback to one activity and item. Track info is passed to the activity's
 * showTrackInfo along with that item. For error codes -3 and -1, only the HTML is kept in
 * lastBadHtml; all other codes are ignored.
 */
package com.ixlevan.usanewyork;

final class Radio98275PlaybackListener implements StreamInfoListener {

        final Radio98275 activity;
        final AudioItem item;

        Radio98275PlaybackListener(Radio98275 radio98275, AudioItem audioitem) {
            activity = radio98275;
            item = audioitem;
        }

        @Override
        public final void onError(String html, int errorCode) {
            switch (errorCode) {
                case -3:
                case -1:
                    activity.lastBadHtml = html;
                    return;
            }
        }

        @Override
        public final void onTrackInfo(TrackInfo2 trackinfo) {
            activity.showTrackInfo(item, trackinfo);
        }
    }
