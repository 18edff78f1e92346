/*
 * Shows live diagnostics text in columns of TextViews added over a FrameLayout, refreshed about
 * every two seconds while visible. initialize must run first; it builds the singleton and passes
 * the context to DiagnosticsManager. Show and hide only post messages, so all view work happens on
 * the handler's thread. SHOW builds and reveals the views, COLLECT gathers text on a worker
 * thread, and UPDATE writes that text into the columns and schedules the next COLLECT. Hiding ends
 * this loop because COLLECT and UPDATE do nothing once the first column is not visible.
 */
package com.ericsson.MediaFirstUC.diagnostics;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DiagnosticsOverlay {

	/**
	 * One view per column, created on the first SHOW message; until then the slots are null, which
	 * isDiagsVisible and HIDE rely on.
	 */
	private TextView[] mTextView = new TextView[NUM_COLS];
	private FrameLayout mParentLayout = null;
	private Context mContext = null;

	private static DiagnosticsOverlay instance = null;

    // Private constructor
	private DiagnosticsOverlay(FrameLayout layout, Context context) throws IllegalArgumentException {
        if (context == null || layout == null) {
            throw new IllegalArgumentException();
        }
		mContext = context;
		mParentLayout = layout;
		DiagnosticsManager.getInstance().initializeDiagnosticsManager(context);
	}

	/**
	 * Returns null until initialize has been called.
	 */
	public static DiagnosticsOverlay getInstance() {
		if (instance == null) {
			Log.e(TAG, "Not initialized! Call 'initialize' method with valid context object");
		}
		return instance;
	}

	/**
	 * Each call builds a new instance and replaces any earlier one.
	 */
	public static void initialize(FrameLayout layout, Context context) {
        if (context == null || layout == null) {
            throw new IllegalArgumentException();
        }
		instance = new DiagnosticsOverlay(layout, context);
	}
	
	public void showDiagnostics() {
		mHandler.sendEmptyMessage(SHOW_DIAGS);
	}
	
	public void hideDiagnostics() {
		mHandler.sendEmptyMessage(HIDE_DIAGS);
	}

	/**
	 * Only the first column is checked, because all columns are shown and hidden together.
	 */
	public boolean isDiagsVisible() {
		if (mTextView[0] != null) {
			return mTextView[0].getVisibility() == View.VISIBLE;
		}
		return false;
	}


	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the overlay, so
	 * initialize must run on a thread that has one, normally the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_DIAGS: {
					if (null == mTextView[0]) {
						for (int i = 0; i < NUM_COLS; i++) {
							mTextView[i] = new TextView(mContext);
							TextView tv = new TextView(mContext);
							tv.setVisibility(View.INVISIBLE);
							tv.setBackgroundColor(0);
							tv.setTextColor(Color.WHITE);
							tv.setShadowLayer(4.0f, 0.0f, 0.0f, Color.BLACK);
							tv.setTextScaleX(TEXTSCALE_X);
							// The columns share the parent width minus both side margins. For a
							// 1920-pixel parent, (1920 - 100) / 2 = 910, so the columns start at
							// 50 and 960. The width is read only once, when the views are created.
							int tw = (mParentLayout.getWidth() - (2 * MARGIN_H)) / NUM_COLS;
							RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(tw, RelativeLayout.LayoutParams.MATCH_PARENT);
							rlp.setMargins((i*tw) + MARGIN_H, MARGIN_V, 0, 0);
							mParentLayout.addView(tv, rlp);
							mTextView[i] = tv;
						}
					}
					for (int i = 0; i < NUM_COLS; i++) {
						mTextView[i].setVisibility(View.VISIBLE);
					}
					sendEmptyMessage(COLLECT_DIAGS);
					break;
				}
				case UPDATE_DIAGS: {
					if (isDiagsVisible()) {
						// Splits at the " \n" marker line that DiagnosticsManager inserts, and the
						// limit keeps any later markers inside the last column. For example, "a =
						// 1\n \nb = 2\n" gives "a = 1\n" and "b = 2\n"; text without a marker
						// leaves the second column empty.
						String[] sa = ((String) msg.obj).split(" \n", NUM_COLS);
						for (int i = 0; i < NUM_COLS; i++) {
							if (i < sa.length) {
								mTextView[i].setText(sa[i]);
							} else {
								mTextView[i].setText("");
							}
						}
						// Schedules the next refresh 2000 ms later, but only while the columns are
						// visible.
						sendEmptyMessageDelayed(COLLECT_DIAGS, 2000);
					}
					break;
				}
				case HIDE_DIAGS:
					if (null != mTextView[0]) {
						for (int i = 0; i < NUM_COLS; i++) {
							mTextView[i].setVisibility(View.INVISIBLE);
						}
					}
					break;
				case COLLECT_DIAGS: {
					if (isDiagsVisible()) {
						// Collection reads files and system services, so it runs off the handler
						// thread. The result comes back as an UPDATE message, so the views are
						// only touched here.
						new Thread() {
							@Override
							public void run() {
								String diagsText = DiagnosticsManager.getInstance().getDiagnosticsText();
								Message msg = mHandler.obtainMessage(UPDATE_DIAGS, (Object) diagsText);
								mHandler.sendMessage(msg);
							}
						}.start();
					}
					break;
				}
			}
		}
	};

	/**
	 * Message codes for the handler; each must be distinct.
	 */
	private static final int HIDE_DIAGS = 2;
	private static final int SHOW_DIAGS = 1;
	private static final int UPDATE_DIAGS = 0;
	private static final int COLLECT_DIAGS = 3;
	private static final int NUM_COLS = 2;
	private static final int MARGIN_H = 50;
	private static final int MARGIN_V = 80;
	private static final float TEXTSCALE_X = 0.9f;
	private static final String TAG = "DiagnosticsOverlay";
}
