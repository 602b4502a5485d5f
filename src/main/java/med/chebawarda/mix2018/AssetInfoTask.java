package med.chebawarda.mix2018;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.Map;

/**
 * Reads the tags of an asset track through the descriptor the activity opened. The task owns the
 * descriptor and closes it. The result is null when the file could not be read.
 */
class AssetInfoTask extends LoadTask<AssetFileDescriptor, Map<Integer, String>> {

    private final InfoResultListener listener;

    AssetInfoTask(InfoResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Map<Integer, String> doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor desc = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(desc.getFileDescriptor(), desc.getStartOffset(),
                    desc.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                desc.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Map<Integer, String> tags) {
        listener.onInfoResult(tags);
    }

}
