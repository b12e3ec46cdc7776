package tw.com.quametia.atmmeter;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebService {

    /**
     * Posts the message as a debug report to the address in R.string.debug_url. Callers run it
     * off the UI thread; a failure is printed, never thrown.
     */
    public static void debug(Context context, String message) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.debug_url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");

            OutputStream out = connection.getOutputStream();
            out.write(String.valueOf(message).getBytes("UTF-8"));
            out.close();

            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
