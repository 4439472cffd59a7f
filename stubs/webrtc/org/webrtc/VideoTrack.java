// Stand-in for the WebRTC engine on the JVM (tests and the launcher), where its native library
// does not load: a video track that hands each frame to its sinks and to the senders carrying it.
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final VideoSource source;
    volatile long frames;
    volatile int frameWidth;
    volatile int frameHeight;

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
        if (source != null) source.tracks.add(this);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        if (!sinks.contains(sink)) sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void dispose() {
        sinks.clear();
        if (source != null) source.tracks.remove(this);
        super.dispose();
    }

    /** A disabled or ended track passes nothing on. */
    void deliver(VideoFrame frame) {
        if (!enabled() || state() == State.ENDED) return;
        frames++;
        frameWidth = frame.getRotatedWidth();
        frameHeight = frame.getRotatedHeight();
        for (VideoSink sink : sinks) sink.onFrame(frame);
        for (RtpSender sender : senders) sender.onFrame(frame);
    }
}
