/*
 * A plain holder that the native side fills through initialize with the core API's version, build
 * date and build revision strings.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

public class NativeVersionInfo {

	public String mCoreAPIVersion;
	public String mCoreAPIBuildDate;
	public String mCoreAPIBuildRevision;	
	
	
	public void initialize(String coreAPIVersion, String coreAPIBuildDate, String coreAPIBuildRevision) {
		mCoreAPIVersion = coreAPIVersion;
		mCoreAPIBuildDate = coreAPIBuildDate;
		mCoreAPIBuildRevision = coreAPIBuildRevision;
	}

}
