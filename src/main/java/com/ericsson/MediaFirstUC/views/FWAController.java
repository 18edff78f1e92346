/*
 * Shows a scrolling on-screen log of commands next to a native routine started through
 * StartFakeWebApp. Start looks up the table and scroll views on the UI thread, adds a status row,
 * then starts the native code. setStatus replaces the text in that status row, and addCommand
 * appends a numbered row followed by a divider; both post their work to the UI thread. Start must
 * run before either of them, since they use the table and status row it creates.
 */
package com.ericsson.MediaFirstUC.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.ericsson.MediaFirstUC.core.Helper;
import com.ericsson.MediaFirstUC.core.R;

public class FWAController {
	
	private TableLayout  nativeTable;
	private ScrollView	 scrollView;
	private TableRow	 commandStatus;
	/**
	 * Only incremented inside UI-thread runnables, so increments never overlap.
	 */
	private int	 commandCounter = 0 ;
	
	/**
	 * The view lookups, the table setup and the native start all run in one posted runnable, so
	 * the table exists before StartFakeWebApp is called.
	 */
	public void Start(){
		Helper.getMainActivity().runOnUiThread(new Runnable() {
			public void run() {
				nativeTable = (TableLayout) Helper.getMainActivity().findViewById(R.id.tableLayout);
				scrollView	= (ScrollView)  Helper.getMainActivity().findViewById(R.id.scrollView);
				createTableLayout();
				StartFakeWebApp();
			}
        }); 
	}
	
	/**
	 * Builds the one status row that setStatus later empties and refills; it shows placeholder
	 * text until then. nativeTable must already be looked up.
	 */
	private void createTableLayout() {
		Context context  = Helper.getContext();
		final float scale	= context.getResources().getDisplayMetrics().density;
		
		commandStatus = new TableRow(context);
		
		TextView cmd 	= new TextView(context);
		cmd.setGravity(Gravity.CENTER_HORIZONTAL);
		cmd.setText("Command Queue Not Ready");
		cmd.setTextColor(Color.BLUE);
		cmd.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);

		commandStatus.addView(cmd);
		nativeTable.addView(commandStatus);
	}
	
	public void setStatus ( final String msg ){
		Helper.getMainActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	TextView cmd 	= new TextView(Helper.getContext());
				cmd.setGravity(Gravity.CENTER_HORIZONTAL);
				cmd.setText(msg);
				cmd.setTextColor(Color.BLUE);
				cmd.setTextSize(TypedValue.COMPLEX_UNIT_SP,24);

				// Clearing first keeps the status row to a single text view instead of stacking
				// messages.
				commandStatus.removeAllViews();
				commandStatus.addView(cmd);	
	        }
        });
	}	
	
	public void addCommand ( final String commandString ){
		
		Helper.getMainActivity().runOnUiThread(new Runnable() {
	        public void run() {
	        	// Pre-increment numbers the first command 1, e.g. "1: play".
	        	String message = ++commandCounter + ": " + commandString;
    			TextView command;
    			TableRow.LayoutParams params;
    			int left,top,bottom,right;
    			Context context  = Helper.getContext();
    			final float scale	= context.getResources().getDisplayMetrics().density;
    			// Margins are given in dp and converted to pixels; at density 2.0 this gives left
    			// 20 px and 40 px on the other sides, with the cast truncating fractions.
    			left   = (int) (10 * context.getResources().getDisplayMetrics().density);
    			top	   = (int) (20 * context.getResources().getDisplayMetrics().density);
    		    right  = (int) (20 * context.getResources().getDisplayMetrics().density);
    		    bottom = (int) (20 * context.getResources().getDisplayMetrics().density);
    			TableRow row = new TableRow(Helper.getContext());
    			params = new TableRow.LayoutParams();

    			params.leftMargin   = left;
    			params.topMargin     = top;
    			params.rightMargin = right;
    			params.bottomMargin   = bottom;

    			command = new TextView(Helper.getContext());
    			command.setGravity(Gravity.BOTTOM);
    			command.setText(message);
    			command.setTextColor(Color.BLUE);
    			command.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);

    			row.addView(command,params);
    			nativeTable.addView(row);

    			View hr = new View(Helper.getContext());
    			// A 1-pixel-high view spanning the width serves as the divider between command
    			// rows.
    			hr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1)); 
    			hr.setBackgroundColor(Color.DKGRAY);
    			nativeTable.addView(hr);
    			// Scrolling is posted so it runs after the new rows are laid out, otherwise
    			// the content end would not yet include them.
    			if(scrollView != null)
                    scrollView.post(new Runnable() {          
                            @Override
                            public void run() {
                                    scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                    });
	        }
        });
	}
	
	/**
	 * Implemented in native code and called on the UI thread from Start.
	 */
	private native void StartFakeWebApp();
}
