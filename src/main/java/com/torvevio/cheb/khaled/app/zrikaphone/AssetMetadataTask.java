package com.torvevio.cheb.khaled.app.zrikaphone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the embedded title and bitrate of a track in the app's assets; closes the descriptor.
 */
public class AssetMetadataTask extends MetadataLoadTask<AssetFileDescriptor> {

    public AssetMetadataTask(TaskListener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo load(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return embeddedInfo(retriever);
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
