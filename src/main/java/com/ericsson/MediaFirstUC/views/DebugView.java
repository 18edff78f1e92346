/*
 * Adds a Debug button to a given frame; pressing it opens a popup of debugging tools. The popup
 * lets the user pick a server address from a resource list, build a bug report from checkbox
 * flags, run native unit tests on a background thread, and trigger native or Java crashes. The
 * button is hidden while the popup is showing and reappears when it is dismissed. activate lets
 * other code open the popup as if the button had been pressed.
 */
package com.ericsson.MediaFirstUC.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ericsson.MediaFirstUC.core.C;
import com.ericsson.MediaFirstUC.core.FileUtilities;
import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.NativeHelper;
import com.ericsson.MediaFirstUC.core.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class DebugView {
    private static String TAG = "DEBUGVIEW";
    /**
     * Taken when the object is built, so the main activity must already be available then.
     */
    private Activity self = Helper.getMainActivity();
    Button debugBtn,exportBtn,closeDebug;

    /**
     * The result code of addDebugButton is discarded.
     */
    public DebugView(FrameLayout frame){
        addDebugButton(frame);
    }

    /**
     * Returns 0 on success and 1 if any exception occurs while building or adding the button; on
     * failure debugBtn may be set but not shown in the frame.
     */
    private int addDebugButton(FrameLayout frame) {

        try {

            debugBtn = new Button(self);
            debugBtn.setText("Debug");

            ViewGroup.LayoutParams buttonLayoutParameters = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            debugBtn.setOnClickListener(new View.OnClickListener() { // START OF DEBUG BTN CLICK BLOCK
                @Override
                public void onClick(View v) {
                    // A new dialog and new listeners are built on every press.
                    final Dialog dialog = new Dialog(Helper.getMainActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.debug_popup);

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Undoes the INVISIBLE set at the end of the click handler.
                            debugBtn.setVisibility(View.VISIBLE);
                        }
                    });

                    dialog.show();

                    exportBtn = (Button) dialog.findViewById(R.id.exportBtn);
                    String items[] = self.getResources().getStringArray(R.array.envList);

                    final ArrayList<String> itemsList = new ArrayList(Arrays.asList(items));
                    // The placeholder at position 0 absorbs the spinner's initial selection, which
                    // is reported through onItemSelected and ignored below.
                    itemsList.add(0, "Please select URL");

                    Spinner spinn = (Spinner) dialog.findViewById(R.id.urlSpinner);
                    ArrayAdapter<String> adapter = new ArrayAdapter(self, android.R.layout.simple_list_item_1, itemsList);
                    spinn.setAdapter(adapter);
                    spinn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                                   long id) {
                            String url = "http://"+itemsList.get(pos);
                            if(pos==0)
                                return;
                            ChangeURL(url);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });

                    // flags is the bitwise OR of the values of the checked inclusions. Example:
                    // with only player logs and screenshot checked it is BRIncludePlayerLogs |
                    // BRIncludeScreenShot; with none checked, 0 is passed.
                    exportBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            CheckBox chk = (CheckBox) dialog.findViewById(R.id.chkPlayerLog);
                            int flags = 0;

                            if (chk.isChecked()) {
                                flags |= C.BugReportInclusions.BRIncludePlayerLogs
                                        .value();
                            }

                            chk = (CheckBox) dialog.findViewById(R.id.chkCrashLog);

                            if (chk.isChecked()) {
                                flags |= C.BugReportInclusions.BRIncludeCrashLog.value();
                            }

                            chk = (CheckBox) dialog.findViewById(R.id.chkScreenShot);

                            if (chk.isChecked()) {
                                flags |= C.BugReportInclusions.BRIncludeScreenShot.value();
                            }

                            chk = (CheckBox) dialog.findViewById(R.id.chkFullLog);

                            if (chk.isChecked()) {
                                flags |= C.BugReportInclusions.BRIncludeFullLog.value();
                            }

                            chk = (CheckBox) dialog.findViewById(R.id.chkXMLScript);

                            if (chk.isChecked()) {
                                flags |= C.BugReportInclusions.BRIncludeXMLScript.value();
                            }

                            chk = (CheckBox) dialog.findViewById(R.id.chkWebLog);

                            if (chk.isChecked()) {
                                flags |= C.BugReportInclusions.BRIncludeWebLog.value();
                            }

                            CreateBugReport(flags);

                        }
                    });

                    final Button btnUT = (Button) dialog.findViewById(R.id.utBtn);

                    // The tests cannot be started when the native side reports unit tests as
                    // unavailable.
                    if (!UnitTestEnabled()) {
                        btnUT.setEnabled(false);
                    }

                    btnUT.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The popup is made non-cancellable and the button disabled so it
                            // can't be dismissed or started twice; both are restored when the run
                            // ends.
                            dialog.setCancelable(false);
                            ((Button) v).setText("Running Tests.");
                            ((Button) v).setEnabled(false);
                            final TextView txtLog =
                                    (TextView) dialog.findViewById(R.id.txtLogOutput);
                            txtLog.setText("");
                            // Registers the cleared text view with Helper as the log UI view
                            // before the tests start.
                            Helper.setLogUIView(txtLog);

                            // The background thread copies the "res" asset tree into the scratch
                            // directory, runs the native tests, then deletes the copy with a shell
                            // rm -rf.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    FileUtilities.copyAssetFileOrDir("res",
                                            NativeHelper.getScratchDirectory());
                                    RunUnitTests();

                                    try {
                                        Runtime.getRuntime().exec("rm -rf " + NativeHelper.getScratchDirectory() + "/res");
                                    } catch (IOException e) {
                                        Log.e(TAG, "Error deleting temp directory");
                                    } finally {
                                        // Inside finally, so the button and cancelability are
                                        // restored even when the delete command fails; posted to
                                        // the main thread because it changes views.
                                        Helper.getMainActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((Button) v).setText(R.string.runUT);
                                                ((Button) v).setEnabled(true);
                                                dialog.setCancelable(true);
                                            }
                                        });
                                    }

                                }

                            }).start();
                        }
                    });

                    final Button btnSegFault = (Button) dialog.findViewById(R.id.segFaultBtn);
                    btnSegFault.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Calls native code to crash with a segmentation fault.
                            crashWithSegFault();
                        }
                    });

                    final Button btnException = (Button) dialog.findViewById(R.id.exceptionBtn);
                    btnException.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Calls native code to raise a native exception.
                            crashWithException();
                        }
                    });

                    final Button btnJavaException = (Button) dialog.findViewById(
                            R.id.javaExceptionBtn);

                    btnJavaException.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Throws a RuntimeException on the main thread that nothing here
                            // catches.
                            crashWithJavaException();
                        }
                    });

                    // Hidden until the popup is dismissed.
                    debugBtn.setVisibility(View.INVISIBLE);

                }
            }); // END OF DEBUG BTN CLICK BLOCK

            frame.addView(debugBtn, buttonLayoutParameters);

        } catch (Exception ex) {
            return 1;
        }

        return 0;
    }

    /**
     * Does nothing if the button was never created; performClick runs the click listener on the
     * calling thread.
     */
    public void activate() {

        if (debugBtn != null) {
            debugBtn.performClick();
        }
    }

    /**
     * Native bindings used by the popup's actions.
     */
    private native void RunUnitTests();
    private native boolean UnitTestEnabled();
    private native void CreateBugReport(int includeFlags);
    private native void ChangeURL(String url);
    private native void crashWithSegFault();
    private native void crashWithException();

    private void crashWithJavaException() throws RuntimeException {
        throw new RuntimeException("Unhandled Exception!!!");
    }
}
