/*
 * Holds the agent's API version, build date and build number as mutable static strings.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal;

public class Version {
    
    public static String CUSTODIAN_API_VERSION = "3.5.2";
    public static String CUSTODIAN_API_BUILD_DATE = "2020-03-25T21:02:11+0000";
    public static String CUSTODIAN_API_BUILD_NUMBER = "a61c8fd";
    
}
