package med.chebawarda.mix2018;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a live stream's ICY headers (icy-name, icy-genre, icy-description). The request asks for
 * them with "Icy-MetaData: 1", and the connection is closed as soon as the headers are in, so no
 * audio is read. The result is null when the stream could not be reached.
 */
class StreamInfoTask extends LoadTask<String, Map<String, String>> {

    private static final String[] HEADERS = { "icy-name", "icy-genre", "icy-description" };

    private final StreamResultListener listener;

    StreamInfoTask(StreamResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Map<String, String> doInBackground(String... urls) {
        Map<String, String> headers = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setRequestProperty("Icy-MetaData", "1");
            connection.connect();

            headers = new HashMap<String, String>();
            for (String name : HEADERS) {
                String value = connection.getHeaderField(name);
                if (value != null) {
                    headers.put(name, value);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            headers = null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return headers;
    }

    @Override
    protected void onPostExecute(Map<String, String> headers) {
        listener.onStreamInfo(headers);
    }

}
