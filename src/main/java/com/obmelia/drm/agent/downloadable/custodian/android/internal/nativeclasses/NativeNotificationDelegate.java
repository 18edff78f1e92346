/*
 * Forwards native notifications to the registered NotificationDelegate on the main handler.
 * notification reads the error and type and posts a task, and that task picks the delegate
 * callback by type and passes it the custodian component. The native caller always gets SUCCESS
 * back, whether or not a delegate is set and whether or not the callback later fails.
 */
package com.obmelia.drm.agent.downloadable.custodian.android.internal.nativeclasses;

import android.os.Handler;

import com.obmelia.drm.agent.downloadable.custodian.android.Custodian;
import com.obmelia.drm.agent.downloadable.custodian.android.CustodianError;
import com.obmelia.drm.agent.downloadable.custodian.android.notifications.NotificationDelegate;

public class NativeNotificationDelegate {

	private static String TAG = "NativeNotificationDelegate";
	
	private final Handler _mainHandler;
	private final Custodian.CustodianComponent _custodianComponent;
	
	/**
	 * May be replaced or cleared at any time; the posted task reads it again when it runs rather
	 * than using the value seen at posting.
	 */
	private NotificationDelegate _notificationDelegate;

	/**
	 * @param mainHandler Handler on which notifications are dispatched
	 */
	public NativeNotificationDelegate(Handler mainHandler, Custodian.CustodianComponent custodianComponent) {
		_mainHandler = mainHandler;
		_custodianComponent = custodianComponent;
	}
	
	public void setNotificationDelegate(NotificationDelegate notificationDelegate) {
		_notificationDelegate = notificationDelegate;
	}
	
	public int notification(final NativeNotification nativeNotification) {		
		final CustodianError custodianError = nativeNotification.getCustodianError();
		final NotificationType notificationType = nativeNotification.getNotificationType();
		
		// If no delegate is set at call time, nothing is posted and the notification is dropped.
		if (_notificationDelegate != null) {
			
			_mainHandler.post(new Runnable() {
				@Override
				public void run() {
					final NotificationDelegate notificationDelegate = _notificationDelegate;
					
					// Delegate may have been cleared since the notification was posted
					if (notificationDelegate == null) return;
					
					try {
						switch (notificationType) {
							case RIGHTS_ACQUISITION:
								notificationDelegate.finishedAcquireRightsOperation(_custodianComponent, custodianError);
								break;
							
							case MEDIA_DECRYPTION:
								notificationDelegate.finishedMediaDecryption(_custodianComponent, custodianError);
								break;
						}
						
					} catch (Exception e) {
						// Errors while dispatching are ignored
					}
				}
			});		
		}
		return CustodianError.SUCCESS.getErrorCode();
	}

	/**
	 * Enumerates known notification types
	 */
	public enum NotificationType {
		RIGHTS_ACQUISITION,
		MEDIA_DECRYPTION
	}
}
