/*
 * Builds the notification to show for a given call.
 */
package be.mt.corelib.callnew;

import android.app.Notification;

public interface NotificationHandler {
    public Notification getNotification(Call aCall);
}
