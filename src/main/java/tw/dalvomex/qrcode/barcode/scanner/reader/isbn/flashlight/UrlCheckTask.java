package tw.dalvomex.qrcode.barcode.scanner.reader.isbn.flashlight;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks a link up at the link-check service named by the url_check_service setting: 204 means
 * safe, 200 with a threat name in the body means unsafe. The HTTP code and then the verdict reach
 * the listener on the main thread; a lookup that fails counts as safe.
 */
class UrlCheckTask extends AsyncTask<String, Void, String> {

    interface Listener {
        void onResultCode(int resultCode);

        void onCheckFinished(boolean safe);
    }

    private final String service;
    private final Listener listener;
    private int resultCode;

    UrlCheckTask(Context context, Listener listener) {
        this.service = context.getString(R.string.url_check_service);
        this.listener = listener;
    }

    /**
     * Returns the threat name the service gave, or "" when it gave none.
     */
    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            String query = Uri.parse(service).buildUpon().appendQueryParameter("url", urls[0]).build().toString();
            connection = (HttpURLConnection) new URL(query).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            resultCode = connection.getResponseCode();
            if (resultCode != 200) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8").trim();
        } catch (Exception e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String threat) {
        listener.onResultCode(resultCode);
        listener.onCheckFinished(threat.isEmpty());
    }
}
