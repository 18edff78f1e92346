/*
 * Combines the head-tracking rotation from voSphericalVideoViewImpl with touch pitch and heading
 * offsets to build the 3x3 view rotation of a spherical video view. The setTouch methods add
 * deltas to stored offsets. Each getRotation call clamps and wraps those offsets, then builds the
 * final matrix. With the 180-degree restriction on, getRotation also grows a heading compensation
 * that keeps the view inside bounds computed by setHeadingAngleConstraint from FOV and aspect
 * ratio. The start, stop, pause and resume calls forward to the tracker and do nothing if it could
 * not be created.
 */
package com.telvinex.OSMPPlayerImpl;

import android.content.Context;
import android.hardware.SensorManager;

import com.telvinex.OSMPPlayer.VOOSMPSphericalVideoView;
import com.telvinex.OSMPSensor.Matrix3x3d;
import com.telvinex.OSMPSensor.Vector3d;
import com.telvinex.OSMPSensor.voSphericalVideoViewImpl;
import com.telvinex.OSMPUtils.voLog;

public class VOOSMPSphericalVideoViewImpl implements VOOSMPSphericalVideoView{
	public final static String TAG = "@@@@VOOSMPSphericalVideoViewImpl";

	private float mTouchPitch = 0;
	private float mTouchRoll = 0;
	private float mTouchHeading = 0;
	/**
	 * Offset added to the touch heading, accumulated across getRotation calls by
	 * computeNearestBound results.
	 */
	private float mCompensateHeading = 0;
	/**
	 * Static constants are initialized before instance fields, so this starts at 65.
	 */
	private float mFOV = maxFOV;
	
	/**
	 * 0 while the heading is inside bounds, 1 after snapping to the left bound, -1 after snapping
	 * to the right bound; it keeps the chosen side until the heading returns inside.
	 */
	private int mHeadingBounded = 0;
	private float mHeadingAngleConstraint = 360.0f;
	/**
	 * Both bounds start at 180, the same values the unrestricted 360 case sets.
	 */
	private float mHeadingAngleLeftbound = mHeadingAngleConstraint/2;
	private float mHeadingAngleRightbound = mHeadingAngleConstraint/2;
	private float mPitchTopBound = mFOV/2;
	private float mPitchBottomBound = 180 - mFOV/2;
	private float mSensorAngleY = 0;
	
	private float aspectRatio = 16f/9;//default value
	
	private Context mContext = null;
	private voSphericalVideoViewImpl mSphericalImpl = null;
	
	public static final float maxFOV = 65.0F;
	public static final float minFOV = 1.0F;	
	
	/**
	 * With a null context or a failed factory call, mSphericalImpl stays null, getRotation returns
	 * null and the tracking calls only log.
	 */
	public VOOSMPSphericalVideoViewImpl(Context context) {
		if (context != null) {
			mContext = context;
			mSphericalImpl = voSphericalVideoViewImpl.createFromContext(mContext);
		}

		if (mSphericalImpl == null) {
			if (voLog.enablePrintLog()) {
				voLog.i(TAG, "failed to create instance of voSphericalVideoViewImpl");
			}
		}
    }	
	
	public void reset() {
		mTouchPitch = 0;
		mTouchRoll = 0;
		mTouchHeading = 0;
		mFOV = maxFOV;
		mSensorAngleY = 0;
		mHeadingAngleConstraint = 360.0f;
	}
	
	/**
	 * Clamps the constraint to (0, 360], treating non-positive values as 360, then stores the
	 * forbidden heading band as left and right bounds.
	 */
	private void setHeadingAngleConstraint(float angleConstraint) {
		angleConstraint = Math.min(360.0f, angleConstraint);
		if(angleConstraint <= 0)
			angleConstraint = 360.0f;
		mHeadingAngleConstraint = angleConstraint;
		if(mHeadingAngleConstraint!=360){
			// Half the horizontal FOV, derived from the vertical FOV and aspect ratio: with FOV 65
			// and 16/9, tan(32.5°)·1.778 ≈ 1.133, atan gives about 48.6°, so a 180 constraint
			// yields a left bound of 318.6 and a right bound of 41.4.
			float extraConstraint = (float)Math.toDegrees(Math.atan(Math.tan(Math.toRadians(mFOV/2))*aspectRatio));
			mHeadingAngleLeftbound = 360 - mHeadingAngleConstraint/2 + extraConstraint;
			mHeadingAngleRightbound = mHeadingAngleConstraint/2 - extraConstraint;
		}
		else{
			mHeadingAngleLeftbound = 180.0f;
			mHeadingAngleRightbound = 180.0f;
		}
	}


    @Override
    public void enableViewAngleRestriction(boolean isOneEighty) {
    	if(isOneEighty){
    		setHeadingAngleConstraint(180.0f);
    	}
    	else{
    		setHeadingAngleConstraint(360.0f);
    	}
    }
	
	@Override	
	public float[] getRotation() {
		float[] result = null;
		
		if (mSphericalImpl == null) {
			if (voLog.enablePrintLog()) {
				voLog.i(TAG, "mSphericalImpl is null");
			}
			
			return result;
		}	
		
    	// Only elements 0-2, 4-6 and 8-10 are read, the upper-left 3x3 of a 16-element matrix with
    	// row stride 4.
    	float[] sensorRotation = mSphericalImpl.getLastHeadView();		    	
    	// A single wrap step keeps the accumulated heading in (0, 360] for ordinary per-frame
    	// deltas.
    	if(mTouchHeading>360.0f)
    		mTouchHeading-=360.0f;
    	else if(mTouchHeading <= 0){
    		mTouchHeading+=360.0f;
    	}

    	Matrix3x3d sensorRotationMatrix = new Matrix3x3d(sensorRotation[0], sensorRotation[1], sensorRotation[2], 
    			sensorRotation[4], sensorRotation[5], sensorRotation[6], 
    			sensorRotation[8], sensorRotation[9], sensorRotation[10]);
    	
    	double deviceDirectionX = sensorRotation[0];
    	double deviceDirectionY = sensorRotation[4];
    	double deviceDirectionZ = sensorRotation[8];
    	
    	Vector3d deviceDirection = new Vector3d(deviceDirectionX, deviceDirectionY, deviceDirectionZ);
    	Vector3d cameraDirection =  new Vector3d(0.0, 0.0, 1.0);
    	Vector3d cameraDirectionTemp= new Vector3d(0.0, 1.0, 0.0) ;
    	Vector3d directionToRotateToTurnDeviceDirectionToCameraDirection =  new Vector3d(0.0, 0.0, 1.0);
    	Vector3d axisToRotateAbout =  new Vector3d(1.0, 0.0, 0.0);
	
        // Rotates the camera forward axis by the sensor matrix; if it is unchanged, its cross
        // product with forward would be zero, so the y axis is crossed instead to get a usable
        // rotation axis.
        Matrix3x3d.mult(sensorRotationMatrix, cameraDirection, directionToRotateToTurnDeviceDirectionToCameraDirection);
        if(directionToRotateToTurnDeviceDirectionToCameraDirection.sameValues(cameraDirection)){
        	Vector3d.cross(cameraDirectionTemp, directionToRotateToTurnDeviceDirectionToCameraDirection, axisToRotateAbout);
        }
        else{
        	Vector3d.cross(directionToRotateToTurnDeviceDirectionToCameraDirection, cameraDirection, axisToRotateAbout);
        }
        axisToRotateAbout.normalize();
        // fall back to the plain dot product when a length is zero
        mSensorAngleY = (float) Math.toDegrees(Math.acos(deviceDirection.length()*axisToRotateAbout.length() != 0.0
        		? Vector3d.dot(deviceDirection, axisToRotateAbout)/(deviceDirection.length()*axisToRotateAbout.length())
        		: Vector3d.dot(deviceDirection, axisToRotateAbout)));
        Vector3d.cross(axisToRotateAbout, deviceDirection, deviceDirection);
        // An angle above 90 between the crossed vector and the rotated forward axis flips the sign
        // of that roll angle.
        double sensorAngleZ = Math.toDegrees(Math.acos(Vector3d.dot(deviceDirection, directionToRotateToTurnDeviceDirectionToCameraDirection)));
	    if(sensorAngleZ > 90.0){
	    	mSensorAngleY *= -1.0;
	    }

	    double axisX = axisToRotateAbout.x;
	    double axisY = axisToRotateAbout.y;
	    double axisZ = axisToRotateAbout.z;
	    // Pitch limits from the rotated forward z: with z = 0.5, upper is 60 and lower is -120.
	    // The 0.1 margins keep pitch just short of those limits.
	    double pitchLowerBound = -Math.acos(-directionToRotateToTurnDeviceDirectionToCameraDirection.z);
	    double pitchUpperBound = Math.acos(directionToRotateToTurnDeviceDirectionToCameraDirection.z);
	    pitchLowerBound = Math.toDegrees(pitchLowerBound);
	    pitchUpperBound = Math.toDegrees(pitchUpperBound);
	    pitchLowerBound += 0.1f;
	    pitchUpperBound -= 0.1f;
	    // Clamping the stored offset discards touch deltas that would go past the limit, so
	    // reversing direction responds at once.
	    if(mTouchPitch > pitchUpperBound){
	    	mTouchPitch = (float)pitchUpperBound;
	    }
	    else if(mTouchPitch < pitchLowerBound){
	    	mTouchPitch = (float)pitchLowerBound;
	    }
	    
	    float sensorHeading = mSphericalImpl.getHeadingDegrees();
	    float deviceRotationAxisX[] = new float[3];
	    float[] tempSensorRotation = sensorRotation;
	    // The orientation angles are used only in the log output below.
	    SensorManager.getOrientation(tempSensorRotation, deviceRotationAxisX);
	    
	    if (voLog.enablePrintLog()) {
		    StringBuilder angle = new StringBuilder();
		    angle.append("angle is: ");
		    for(int i=0;i<deviceRotationAxisX.length;i++){
		    	deviceRotationAxisX[i]=(float) Math.toDegrees(deviceRotationAxisX[i]);
		    	angle.append(deviceRotationAxisX[i]+", ");
		    }
		    voLog.i(TAG, angle.toString());
	    }
	    
	    // Combined heading, brought into [0, 360) by one step either way.
	    float tempHeading = mTouchHeading + sensorHeading + mCompensateHeading;
	    if(tempHeading<0){
	    	tempHeading += 360;
	    }
	    if(tempHeading>=360){
	    	tempHeading -= 360;
	    }
	    float[] tempSensorRotation2D = sensorRotationMatrix.getArrayF();
	    // Heading from elements 6 and 7 of the sensor 3x3, mapped into [0, 360).
	    double sensorOrientationHeading = (Math.toDegrees(Math.atan2(tempSensorRotation2D[6],tempSensorRotation2D[7])) + 360)%360;
	    
	    float offset = 0;
	    // Compensation changes only while the tracker reports a non-zero heading.
	    if(sensorHeading != 0){
	    	offset = computeNearestBound(tempHeading,(float)sensorOrientationHeading);
	    	mCompensateHeading += offset;
	    }

	    double sinOP = Math.sin(Math.toRadians(mTouchPitch));
	    double cosOP = Math.cos(Math.toRadians(mTouchPitch));
	    double sinO = Math.sin(Math.toRadians(mTouchHeading + mCompensateHeading));
	    double cosO = Math.cos(Math.toRadians(mTouchHeading + mCompensateHeading));
	    
	    // Axis-angle rotation by mTouchPitch about axisToRotateAbout, normalized above as the
	    // formula requires.
	    Matrix3x3d leftMatrixFromPitchRotation = new Matrix3x3d(axisX * axisX + (1 - axisX * axisX) * cosOP , 
	    		axisX * axisY * (1 - cosOP) - axisZ * sinOP, axisX * axisZ * (1 - cosOP) + axisY * sinOP,		
	    		axisX * axisY * (1 - cosOP) + axisZ * sinOP,  axisY * axisY + (1 - axisY * axisY) * cosOP, axisY * axisZ * (1 - cosOP) - axisX * sinOP,		
	    		axisX * axisZ * (1 - cosOP) - axisY * sinOP,  axisY * axisZ * (1 - cosOP) + axisX * sinOP, axisZ * axisZ + (1 - axisZ * axisZ) * cosOP);	  
	    // Rotation about z by the touch heading plus compensation; the sensor heading itself is
	    // not used here.
	    Matrix3x3d rightMatrixFromHeadingRotation = new Matrix3x3d(cosO, -sinO, 0, sinO, cosO, 0, 0, 0, 1);     
	    Matrix3x3d rotation = new Matrix3x3d();
	    rotation.setIdentity();
	    // The final matrix is heading × pitch × sensor, and reordering the products changes the
	    // view.
	    Matrix3x3d.mult(rightMatrixFromHeadingRotation, leftMatrixFromPitchRotation, rotation);
	    Matrix3x3d.mult(rotation, sensorRotationMatrix, rotation);
	    result = rotation.getArrayF();
		
		return result;
	}
	
	/**
	 * Returns the offset that moves a heading in the forbidden band onto a bound. With bounds
	 * 318.6 and 41.4, a first entry at heading 200 gives +118.6 (left bound), and at 100 gives
	 * -58.6 (right bound); while bounded, the same side is kept.
	 */
	private float computeNearestBound(float heading, float sensorHeading) {
		float offset = 0;		
		if(mHeadingAngleConstraint<360 && heading<mHeadingAngleLeftbound && heading>mHeadingAngleRightbound){
			if(mHeadingBounded == 1 || (mHeadingBounded == 0 && heading > 180 && sensorHeading > 90 && sensorHeading < 270)|| (mHeadingBounded == 0 && heading > 180 && (sensorHeading < 90 || sensorHeading > 270))){
				mHeadingBounded = 1;
				offset = mHeadingAngleLeftbound - heading;
			}
			else{
				mHeadingBounded = -1;
				offset = mHeadingAngleRightbound - heading;
			}
		}
		else{
			mHeadingBounded = 0;
			offset = 0;
		}
		return offset;
	}
	
	@Override
	public float getFOV(){
		return mFOV;
	}
	
	public void start() {
		if (mSphericalImpl == null) {
			if (voLog.enablePrintLog()) {
				voLog.i(TAG, "mSphericalImpl is null");
			}
			
			return;
		}
		
    	if(voLog.enablePrintLog())
    		voLog.i(TAG, "sensor start");    	
    	
		mSphericalImpl.startTracking();
	}
	
	public void stop() {
		if (mSphericalImpl == null) {
			if (voLog.enablePrintLog()) {
				voLog.i(TAG, "mSphericalImpl is null");
			}
			
			return;
		}		
		
    	if(voLog.enablePrintLog())
    		voLog.i(TAG, "sensor stop");    	
    	
    	mSphericalImpl.stopTracking();
	}
	
	public void pause() {
		if (mSphericalImpl == null) {
			if (voLog.enablePrintLog()) {
				voLog.i(TAG, "mSphericalImpl is null");
			}
			
			return;
		}		
		
    	if(voLog.enablePrintLog())
    		voLog.i(TAG, "sensor pause");    	
    	
		mSphericalImpl.pauseTracking();
	}
	
	public void resume() {
		if (mSphericalImpl == null) {
			if (voLog.enablePrintLog()) {
				voLog.i(TAG, "mSphericalImpl is null");
			}
			
			return;
		}		
		
    	if(voLog.enablePrintLog())
    		voLog.i(TAG, "sensor resume");    	
    	
		mSphericalImpl.resumeTracking();
	}
	
	/**
	 * Adds a delta rather than setting the value; getRotation later clamps the sum.
	 */
	public void setTouchPitch(float touchpitch){
		mTouchPitch+=touchpitch;
	}

	@Deprecated
	public void setTouchRoll(float touchroll){
		mTouchRoll=touchroll;
	}
	
	/**
	 * Adds a delta; getRotation wraps the sum into (0, 360].
	 */
	public void setTouchHeading(float touchheading){
		mTouchHeading+=touchheading;
	}
	
	/**
	 * Stored unclamped, and heading bounds pick up the new value only at the next setAspectRatio
	 * or enableViewAngleRestriction call.
	 */
	public void setFOV(float fov){
		mFOV = fov;
	}
	
	/**
	 * Value computed by the most recent getRotation call, 0 after reset.
	 */
	public float getSensorRoll(){
		return mSensorAngleY;
	}

    @Override
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
        // The heading bounds depend on the aspect ratio, so they are recomputed with the current
        // constraint.
        setHeadingAngleConstraint(mHeadingAngleConstraint);
    }
}
