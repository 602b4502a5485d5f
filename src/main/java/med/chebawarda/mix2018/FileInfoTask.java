package med.chebawarda.mix2018;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the tags of a track that is a file path or an http(s) URL (a remote file, not a stream).
 * The result is null when the file could not be read.
 */
class FileInfoTask extends LoadTask<String, Map<Integer, String>> {

    private final InfoResultListener listener;

    FileInfoTask(InfoResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Map<Integer, String> doInBackground(String... files) {
        String file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL needs the headers form; the plain form takes only a path.
            if (file.startsWith("http://") || file.startsWith("https://")) {
                retriever.setDataSource(file, new HashMap<String, String>());
            } else {
                retriever.setDataSource(file);
            }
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
        }
    }

    @Override
    protected void onPostExecute(Map<Integer, String> tags) {
        listener.onInfoResult(tags);
    }

}
