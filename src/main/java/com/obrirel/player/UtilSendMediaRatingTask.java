package com.obrirel.player;

// Runs Util's sendMediaRatingRequest with the captured arguments.
public final class UtilSendMediaRatingTask implements Runnable {
    /**
     * The fields are final, so each run uses the values captured at construction. answer is
     * not copied.
     */
    public final Util util;
    public final Boolean isUpVote;
    public final String title;
    public final String artist;
    public final String album;
    public final long duration;
    public final String startTs;
    public final String[] answer;

    public UtilSendMediaRatingTask(Util util, Boolean isUpVote, String title, String artist, String album,
            long duration, String startTs, String[] answer) {
        this.util = util;
        this.isUpVote = isUpVote;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.startTs = startTs;
        this.answer = answer;
    }

    @Override
    public final void run() {
        // The arguments are passed in constructor order. isUpVote is a boxed Boolean and is handed
        // on as-is, even when null.
        this.util.sendMediaRatingRequest(this.isUpVote, this.title, this.artist, this.album,
                this.duration, this.startTs, this.answer);
    }
}
