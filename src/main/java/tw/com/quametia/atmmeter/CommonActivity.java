/*
 * Gives every screen a shared title bar and a wait dialog. A subclass calls initTitleView after
 * setContentView, because it looks up titleView in the layout. The visibility toggles, setTitle
 * and both click handlers work through that view afterwards. Back finishes the activity unless a
 * subclass overrides backButtonOnClick, and the export click does nothing here.
 */
package tw.com.quametia.atmmeter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Base of every screen: the title bar that each layout includes (back button, title, progress,
 * export button) and the wait dialog.
 */
public class CommonActivity extends Activity {

    /**
     * Set to the activity itself in onCreate, so the anonymous listeners can pass it to the click
     * handlers.
     */
    protected Context context;
    protected View titleView;

    private ProgressDialog waitAlertView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
    }

    protected void initTitleView() {
        titleView = findViewById(R.id.titleView);

        titleView.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backButtonOnClick(context);
            }
        });
        titleView.findViewById(R.id.exportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportButtonOnClick(context);
            }
        });
    }

    protected void enableBackBotton(boolean enable) {
        // INVISIBLE keeps the back button's space, so the title does not shift. The export button
        // below uses GONE and gives up its space.
        titleView.findViewById(R.id.backButton).setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    protected void enableExportBotton(boolean enable) {
        titleView.findViewById(R.id.exportButton).setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    protected void backButtonOnClick(Context context) {
        finish();
    }

    protected void exportButtonOnClick(Context context) {
    }

    protected void setTitleProgressBarVisible(boolean visible) {
        titleView.findViewById(R.id.titleProgressBar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setTitle(int titleId) {
        // Needs initTitleView to have run first, since titleView is null until then.
        super.setTitle(titleId);
        ((TextView) titleView.findViewById(R.id.titleTextView)).setText(titleId);
    }

    protected void showWaitAlertView(int messageId) {
        // The dialog is indeterminate and the user can cancel it. The field keeps only the latest
        // dialog, which dismissWaitAlertView later closes.
        waitAlertView = ProgressDialog.show(this, null, getString(messageId), true, true);
    }

    /** Safe from any thread: the dialog is closed on the UI thread. */
    protected void dismissWaitAlertView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (waitAlertView != null) {
                    waitAlertView.dismiss();
                    // Clearing the field turns a second dismiss call into a no-op.
                    waitAlertView = null;
                }
            }
        });
    }

    protected boolean amIhome() {
        return false;
    }
}
