package com.torvevio.cheb.khaled.app.zrikaphone;

import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded title and bitrate of a track given by a file path or URI.
 */
public class FileMetadataTask extends MetadataLoadTask<String> {

    public FileMetadataTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo load(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uri);
            return embeddedInfo(retriever);
        } finally {
            retriever.release();
        }
    }
}
