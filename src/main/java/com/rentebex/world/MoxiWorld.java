/*
 * Startup activity that either goes straight to MainView or, when the database is missing or its
 * city data version differs from the one in Settings, shows the main layout and queues a database
 * update on the shared TaskController. A TaskListener relays start, progress and completion to a
 * UiHandler as a progress dialog and toast, and moves to MainView once the update completes. The
 * listener is registered in onCreate and removed in onDestroy.
 */
package com.rentebex.world;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MoxiWorld extends Activity {

    public static final String TAG = "MoxiWorld";

    public static final boolean DEBUG = false;
    private static final boolean LOCAL_LOGV = false;
    public static final boolean LOGV = false;
    public static final boolean LOGVV = false;

    public static final String HOMEPAGE_URL = "http://m.weatherapp.example";

    private UiHandler mHandler = null;
    private TaskListener mTaskListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Update database if needed, otherwise move to main view directly
        if (!DbAdapter.isExists(this) ||
                !Settings.getCityVersion(this).equals(DbAdapter.getCityDataVersion(this))) {
            setTitle(R.string.app_name);
            setContentView(R.layout.main);
            mHandler = new UiHandler(this);
            mTaskListener = new TaskListener() {

                @Override
                public void updateCityCompleted() {
                    super.updateCityCompleted();
                    mHandler.hideProgressDlg();
                    // The move to MainView is queued on mHandler rather than run inline in the
                    // callback.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            moveToMain();
                        }
                    });
                    mHandler.showToast(getString(R.string.update_database_completed));
                }

                @Override
                public void updateCityProgressTick(int progress) {
                    super.updateCityProgressTick(progress);
                    mHandler.updateProgressDlg(progress, null);
                }

                @Override
                public void updateCityStarted(int total) {
                    super.updateCityStarted(total);
                    mHandler.showProgressDlg(
                            getString(R.string.update_database_dialog_title),
                            getString(R.string.update_database_dialog_body), total);
                }

            };

            TaskController tc = TaskController.getInstance(getApplication());
            tc.addListener(mTaskListener);
            tc.queueCheckDbUpdates();

        } else {
            moveToMain();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when onCreate took the direct path, so there is nothing to unregister.
        if (mTaskListener != null) {
            TaskController tc = TaskController.getInstance(getApplication());
            tc.removeListener(mTaskListener);
        }
    }

    private void moveToMain() {
        Intent i = new Intent(this, MainView.class);
        // CLEAR_TOP removes any activities above an existing MainView in its task, and finish
        // removes this activity, so Back does not return to it.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

}
