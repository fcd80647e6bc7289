/*
 * Moves UI work from background threads onto the thread whose looper the handler was created on.
 * Each public method packs its arguments into a Message, and handleMessage applies them there. The
 * work covers refreshing adapter-backed views, setting the Activity window progress, showing
 * toasts and driving one ProgressDialog that is reused across shows. The implicit no-argument
 * Handler constructor binds to the creating thread's looper, so an instance must be built on the
 * UI thread. SET_PROGRESS handling and isValid also cast the context to Activity.
 */
package com.rentebex.world;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

/**
 * @brief A bridge to convert non-UI-thread calls to UI thread calls to change blindly some UI in the OS-driven callbacks. 
 *
 */
public class UiHandler extends Handler {

    private static final int REFRESH_VIEW = 102;
    private static final int SHOW_MESSAGE = 105;
    
    private static final int SHOW_PROGRESS_DLG = 200;
    private static final int HIDE_PROGRESS_DLG = 202;
    private static final int UPDATE_PROGRESS_DLG = 203;
    private static final int SET_PROGRESS = 300;

    private static final String TAG = "UiHandler";
    
    private Context mCtx;
    private View mView;
    private ProgressDialog mPdlg;
    /**
     * Style that mPdlg was created with; it is only compared while mPdlg is non-null.
     */
    private int mPdlgStyle;
    
    /**
     * The three constructors differ only in mView, which the no-argument refreshView dispatches
     * on; the one-argument constructor leaves it null.
     */
    public UiHandler(Context ctx, AdapterView<?> view) {
        mCtx = ctx;
        mPdlg = null;
        mView = view;
    }

    public UiHandler(Context ctx, ViewSwitcher view) {
        mCtx = ctx;
        mPdlg = null;
        mView = view;
    }

    public UiHandler(Context ctx) {
        mCtx = ctx;
        mPdlg = null;
        mView = null;
    }

    public void handleMessage(Message msg) {
        
        switch (msg.what) {
        // refreshView already checked that the adapter is a BaseAdapter, so these casts hold.
        // Notifying first makes the adapter rebind its rows before the view is redrawn.
        case REFRESH_VIEW:

        	((BaseAdapter) ((AdapterView<?>) msg.obj).getAdapter()).notifyDataSetChanged();
        	((AdapterView<?>) msg.obj).invalidate();
            break;
        // arg1 is on the 0 to 10000 scale that Activity.setProgress expects.
        case SET_PROGRESS:
            ((Activity) mCtx).setProgress(msg.arg1);
            break;

        case SHOW_PROGRESS_DLG:
        {
            // Built by showProgressDlg or showIndeterminateProgressDlg; a null obj shows nothing.
            ProgressDialogCreateInfo info = (ProgressDialogCreateInfo)msg.obj;
            if (info != null) {
                // One dialog is reused across shows of one style, which is fixed once the dialog is
                // created. Every setting is reapplied, so values from an earlier show do not carry
                // over.
                if (mPdlg == null || mPdlgStyle != info.style) {
                    // The old dialog is dismissed before it is replaced, so it does not stay on
                    // screen. For example, a spinner followed by a horizontal show creates a new
                    // dialog.
                    if (mPdlg != null) {
                        mPdlg.dismiss();
                    }
                    mPdlg = new ProgressDialog(mCtx);
                    mPdlgStyle = info.style;
                }
                mPdlg.setCancelable(info.cancelable);
                mPdlg.setIndeterminate(info.indeterminate);

                mPdlg.setMax(info.max);
                mPdlg.setProgressStyle(info.style);

                // A null title or message leaves whatever text the reused dialog already has.
                if (info.title != null) {
                    mPdlg.setTitle(info.title);
                }
                if (info.message != null) {
                    mPdlg.setMessage(info.message);
                }

                mPdlg.show();
            }
            break;
        }
        case HIDE_PROGRESS_DLG:
     	   // Dismiss keeps the object, so the next show of the same style reuses it.
     	   if (mPdlg != null) {
     		   mPdlg.dismiss();
     	   }
     	   break;
        case UPDATE_PROGRESS_DLG:
        	// Updates are ignored unless a dialog is currently showing. A null or non-String obj
        	// keeps the current message and changes only the progress.
        	if (mPdlg != null && mPdlg.isShowing()) {
        		mPdlg.setProgress(msg.arg1);
        		if (msg.obj != null) {
        			if (msg.obj instanceof String) {
        				mPdlg.setMessage((String)msg.obj);
        			}
        		}
        	}
        	break;
        case SHOW_MESSAGE:
            Toast.makeText(mCtx, (String)msg.obj, Toast.LENGTH_SHORT).show();
        	break;
        }
    }
    
    /**
     * Returns false once the Activity is finishing, so callers can skip posting UI work to it.
     */
    public boolean isValid() {
        return !((Activity) mCtx).isFinishing();
    }

    /**
     * Dispatches on the view given to the constructor; a null view only logs.
     */
    public void refreshView() {
        if (mView instanceof ViewSwitcher) {
            refreshView((ViewSwitcher)mView);
        } else if(mView instanceof AdapterView<?>) {
            refreshView((AdapterView<?>)mView);
        } else {
            Log.w(TAG, "refreshView - unknown view");
        }
    }

    public void refreshView(AdapterView<?> view) {
        // Views without a BaseAdapter are skipped, because REFRESH_VIEW casts the adapter to
        // BaseAdapter.
        if ((view == null) || !(view.getAdapter() instanceof BaseAdapter)) {
            Log.w(TAG, "failed to refreshView");
        } else {
            sendMessage(obtainMessage(REFRESH_VIEW, view));
        }
    }

    public void refreshView(ViewSwitcher viewSwitcher) {
        if (null != viewSwitcher) {
            // Each child must be a FrameLayout whose first child is an AdapterView, so every page
            // the switcher holds is refreshed.
            for (int index = 0; index < viewSwitcher.getChildCount(); index++) {
                AdapterView<?> adapterView = (AdapterView<?>) ((FrameLayout) viewSwitcher
                            .getChildAt(index)).getChildAt(0);
                if (adapterView != null)
                    refreshView(adapterView);
            }
        } else {
            Log.w(TAG, "failed to refreshView");
        }
    }
    
    public void setProgress(float progress) {
        // Scales a fraction to the 0 to 10000 range; for example, 0.75 becomes 7500.
        sendMessage(obtainMessage(SET_PROGRESS, (int)(progress*10000), 0));
    }
    
    /**
     * Determinate horizontal bar; progress values sent by updateProgressDlg are read against max.
     */
    public void showProgressDlg(String title, String message, int max) {
        ProgressDialogCreateInfo info = new ProgressDialogCreateInfo(title, message, false);
        info.max = max;
        info.style = ProgressDialog.STYLE_HORIZONTAL;
        sendMessage(obtainMessage(SHOW_PROGRESS_DLG, info));
    }

    /**
     * Keeps the default spinner style with max 0, since the bar has no end value.
     */
    public void showIndeterminateProgressDlg(String title, String message) {
        ProgressDialogCreateInfo info = new ProgressDialogCreateInfo(title, message, true);
        sendMessage(obtainMessage(SHOW_PROGRESS_DLG, info));
    }

    public void updateProgressDlg(int progress, String message) {
        // The progress travels in arg1 and the message in obj; a null message keeps the current
        // text.
        sendMessage(obtainMessage(UPDATE_PROGRESS_DLG, progress, 0, message));
    }

    public void hideProgressDlg() {
        sendEmptyMessage(HIDE_PROGRESS_DLG);
    }

    
    public void showToast(String message) {
        sendMessage(obtainMessage(SHOW_MESSAGE, message));
        
    }

    public Context getContext() {
        return mCtx;
    }
    
    /**
     * The defaults are a spinner, not cancelable, with max 0; showProgressDlg overrides style and
     * max for the horizontal bar.
     */
    public static class ProgressDialogCreateInfo {
        public String title;
        public String message;
        public int max;
        public int style;
        public boolean cancelable;
        public boolean indeterminate;
        
        public ProgressDialogCreateInfo(String title, String message, boolean indeterminate) {
            this.title = title;
            this.message = message;
            this.indeterminate = indeterminate;
            cancelable = false;
            max = 0;
            style = ProgressDialog.STYLE_SPINNER;
        }
        
    }
    
}
