/*
 * Declares no fields or methods; instances carry no data.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

public class NativeDeviceResult
{
}
