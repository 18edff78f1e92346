/*
 * Holds one notification decoded from native values: initialize maps the error code through
 * SystemInfo and the type by enum ordinal, and NativeNotificationDelegate reads both through the
 * getters.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.internal.util.SystemInfo;

public class NativeNotification {

	private CustodianError _custodianError;
	private NativeNotificationDelegate.NotificationType _notificationType;
	
	public void initialize(int custodianErrorValue, int notificationTypeValue) {
		_custodianError = SystemInfo.errorFromCode(custodianErrorValue);
		// Index 0 maps to RIGHTS_ACQUISITION and 1 to MEDIA_DECRYPTION; any other value throws
		// ArrayIndexOutOfBoundsException.
		_notificationType = NativeNotificationDelegate.NotificationType.values()[notificationTypeValue];
	}
	
	public CustodianError getCustodianError() {
		return _custodianError;
	}

	public NativeNotificationDelegate.NotificationType getNotificationType() {
		return _notificationType;
	}
}
