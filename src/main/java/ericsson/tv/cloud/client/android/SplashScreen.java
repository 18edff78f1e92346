/*
 * Shows the splash layout and prepares its frame animation when constructed. run starts the
 * animation, and stop halts it, hides the layout and drops both references so later run or stop
 * calls do nothing.
 */
package ericsson.tv.cloud.client.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.tangerineglobal.start.tv.R;

class SplashScreen implements Runnable{

    View splashLayout = null;
    AnimationDrawable animation = null;

    private static final String TAG = "SplashScreen";

    /**
     * ctx must be an Activity; otherwise callerActivity stays null and the first findViewById call
     * throws NullPointerException.
     */
    SplashScreen( Context ctx ){
        Activity callerActivity = null;
        if( ctx instanceof Activity ){
            callerActivity = (Activity)ctx;
        }

        splashLayout = callerActivity.findViewById(R.id.splashLayout);
        ImageView imageButton = (ImageView)callerActivity.findViewById(R.id.splashAnim);
        
        // When either view is missing, the layout is left untouched and animation stays null, so
        // run and stop become no-ops.
        if( splashLayout == null || imageButton == null ){
        	String str = new String();
        	if( splashLayout == null )
        		str = "R.id.splashLayout";
        	else if( imageButton == null )
        		str = "R.id.splashAnim";
            Log.e( TAG, "Internal error: SplashScreen encounters null layouts/view: " + str );
        }else{
            splashLayout.setVisibility(View.VISIBLE);
            imageButton.setBackgroundResource(R.drawable.splash_progress_anim);
            
            animation = (AnimationDrawable)imageButton.getBackground();
            if(animation == null){
                Log.e(TAG, "Internal error: SplashScreen animation is not found: " + "R.drawable.splash_progress_anim");
            }
        }
    }

    @Override
    public void run() {
        if( animation!=null ){
            animation.start();
        }
    }

    public void stop(){
        if( animation!=null ){
            animation.stop();
            
            // splashLayout is non-null here because animation is only assigned in the branch where
            // both views were found.
            splashLayout.setVisibility(View.INVISIBLE);
            animation = null;
            splashLayout = null;
        }
    }

}
