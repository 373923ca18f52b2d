// Stand-in for the JPush client's NotificationMessage, which no registry serves.
package cn.jpush.android.api;

/**
 * A notification the push client showed: its extras (a JSON object's text).
 */
public class NotificationMessage {

    /**
     * JPush's class has more fields; only extras here.
     */
    public String notificationExtras;
}
