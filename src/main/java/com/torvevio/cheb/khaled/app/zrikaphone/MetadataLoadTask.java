package com.torvevio.cheb.khaled.app.zrikaphone;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.text.TextUtils;

/**
 * Reads a track's {@link StreamInfo} off the main thread and hands it to a {@link TaskListener}:
 * onTaskFailed, with {@link StreamInfo#empty()}, when it cannot be read. A cancelled task calls
 * neither.
 */
public abstract class MetadataLoadTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    public interface TaskListener {
        /** url is the source when it is a String, else null. */
        void onTaskComplete(String url, Object result);

        void onTaskFailed(String url, Object result);
    }

    private final TaskListener listener;
    private String url;
    private boolean failed;

    protected MetadataLoadTask(TaskListener listener) {
        this.listener = listener;
    }

    /** Reads the info of source; throws when it cannot. */
    protected abstract StreamInfo load(Params source) throws Exception;

    @Override
    protected final StreamInfo doInBackground(Params... params) {
        Params source = params[0];
        url = source instanceof String ? (String) source : null;
        try {
            return load(source);
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo result) {
        if (failed) {
            listener.onTaskFailed(url, result);
        } else {
            listener.onTaskComplete(url, result);
        }
    }

    /**
     * The embedded title and bitrate of the retriever's source; {@link StreamInfo#empty()} when
     * it holds neither.
     */
    static StreamInfo embeddedInfo(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (TextUtils.isEmpty(title) && bitrate == null) return StreamInfo.empty();
        StreamInfo info = new StreamInfo();
        if (title != null) info.streamTitle = title;
        // The retriever gives bit/s.
        if (bitrate != null) info.bitrate = Integer.parseInt(bitrate) / 1000;
        return info;
    }
}
