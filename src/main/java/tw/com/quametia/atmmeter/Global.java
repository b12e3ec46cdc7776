package tw.com.quametia.atmmeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import tw.com.quametia.atmmeter.model.DbBluetooth;

/**
 * Static helpers shared by the screens: posting work to the main looper, handling files and
 * folders, checking the network, and holding the device last picked on the list. alert goes
 * through handlerPost, so a toast can be raised from a worker thread. Each post builds a new
 * Handler on the main looper.
 */
public class Global {

    /** The device last picked on the device list. */
    public static DbBluetooth dbBluetooth;

    private static boolean goHome = false;

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void createPath(String path) {
        // Creates any missing parent folders as well; a folder that already exists is left as it
        // is.
        new File(path).mkdirs();
    }

    /** The folder under external storage that holds the copies of shared files. */
    public static String getAppSharePathName(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + context.getString(R.string.app_name);
    }

    /**
     * Shows the message from any thread. A Toast on the application context also outlives an
     * activity that is finishing.
     */
    public static void alert(final Context context, final int messageId) {
        handlerPost(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service and no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static void setGoHome(boolean value) {
        goHome = value;
    }

    public static void handlerPost(Runnable runnable) {
        // Because the Handler is bound to the main looper, the runnable runs on the UI thread
        // whatever thread posts it.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void handlerPostDelay(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.length() == 0;
    }

    public static void copyFileUsingStream(File source, File dest) throws IOException {
        // Try-with-resources closes both streams even when a read or write throws. An existing
        // dest is overwritten from its start.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[4096];
            int length;
            // read returns -1 at end of file, which ends the loop. Each chunk is written with its
            // real length, so a 10000-byte file goes out as 4096, 4096 and 1808 bytes.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        }
    }
}
