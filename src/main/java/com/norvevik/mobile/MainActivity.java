/*
 * Hosts the React Native "Titanium" screen and passes Android lifecycle events on to the access
 * core, the app-shortcut module and a queue of app notifications. Notification taps that arrive in
 * the launch intent or a new intent become TitaniumAppNotification entries on the app's
 * notification service. On resumes after the first, those entries are sent to JavaScript. The
 * activity registers with FullScreenCallManager in onCreate and unregisters in onDestroy, and
 * toggles lock-screen flags for incoming calls between those points.
 */
package com.norvevik.mobile;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.norvevik.mobile.enums.EventType;
import com.norvevik.mobile.enums.NotificationType;
import com.norvevik.mobile.enums.TappedActionType;
import com.norvevik.mobile.intercom.FullScreenCallManager;
import com.norvevik.mobile.models.TitaniumAppNotification;
import com.norvevik.mobile.reactappshortcuts.ReactAppShortcutsModule;
import com.norvevik.mobileaccesscore.OpenpathLogging;
import com.norvevik.mobileaccesscore.OpenpathMobileAccessCore;

import org.json.JSONObject;

public class MainActivity extends ReactActivity implements FullScreenCallManager.Listener {
    /**
     * Stays false until the first onResume finishes, so the first resume skips sending the queued
     * notifications.
     */
    private boolean hasStarted = false;

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final OpenpathMobileAccessCore openpathMobileAccessCore = OpenpathMobileAccessCore.getInstance();
        // The access core gets the permission result only after the default ReactActivity handling
        // has run.
        openpathMobileAccessCore.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Receivers must register for the exact action string "onConfigurationChanged" and read
        // the Configuration from the "newConfig" extra.
        Intent event = new Intent("onConfigurationChanged");
        event.putExtra("newConfig", newConfig);
        this.sendBroadcast(event);
    }

    /**
     * Returns the name of the main component registered from JavaScript.
     * This is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "Titanium";
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}. Here we
     * use a util class {@link
     * DefaultReactActivityDelegate} which allows you to easily enable
     * Fabric with a boolean flag.
     */

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new DefaultReactActivityDelegate(
                this,
                getMainComponentName(),
                // If you opted-in for the New Architecture, we enable the Fabric Renderer.
                DefaultNewArchitectureEntryPoint.getFabricEnabled());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState starts the activity without restoring any
        // saved view or fragment state.
        super.onCreate(null);
        FullScreenCallManager.INSTANCE.register(this);

        // When the activity is re-created, the launch intent's data URI is cleared, so later
        // handlers see no data from the original launch. Its extras survive, so the
        // push-notification check below still runs on them.
        if(savedInstanceState != null && getIntent() != null) {
            getIntent().setData(null);
        }

        ReactAppShortcutsModule.onCreate(this);
        ReactAppShortcutsModule.onResume(getIntent());

        checkEnqueuePushNotificationFromIntent(getIntent());
        setIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        ReactAppShortcutsModule.onResume(intent);

        final OpenpathMobileAccessCore openpathMobileAccessCore = OpenpathMobileAccessCore.getInstance();
        openpathMobileAccessCore.onNewIntent(intent);
        // setIntent must come before the check, because checkEnqueuePushNotificationFromIntent
        // reads extras from getIntent() and not from its parameter.
        setIntent(intent);
        checkEnqueuePushNotificationFromIntent(intent);
    }

    private void checkSendEnqueuedNotifications() {
        // An entry is dequeued by notificationId only when checkSendEventToJs returns true.
        // Otherwise it stays queued and is retried on the next resume.
        for(TitaniumAppNotification notification : MainApplication.getAppNotificationService().getAppNotifications()){
            if(MainApplication.getAppReactNativeService().checkSendEventToJs(notification.data,"notificationAction"))
                MainApplication.getAppNotificationService().dequeueAppNotification(notification.notificationId);
        }
    }

    private void checkEnqueuePushNotificationFromIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // The extras come from the activity's current intent, so callers must have set it to the
        // intent being checked.
        Bundle extras = getIntent().getExtras();

        // push notification payload carried as separate extras
        if (extras != null && extras.containsKey("type") && extras.containsKey("content") && extras.containsKey("userOpal")) {
            final String userOpal = extras.getString("userOpal", "");
            final String pushType = extras.getString("type", "");
            final String content = extras.getString("content", "");

            final int tag = MainApplication.getAppModelService().getTagFromPushNotificationContent(content);
            // Any failed condition logs the values and drops the tap. For example, a type of
            // "call" is rejected for lacking the "op_" prefix, even when the content yields a
            // valid tag.
            if (tag == -1 || pushType.isEmpty() || !pushType.startsWith("op_") || content.isEmpty()) {
                OpenpathLogging.e("cannot process push notification intent tag " + tag + " type " + pushType + " content " + content);
                return;
            }

            final NotificationType type = NotificationType.getTypeFromString(pushType);
            // Taps read from separate extras are always recorded as EventType.TAPPED with the
            // OPEN_APP action.
            final TappedActionType tappedActionType = TappedActionType.OPEN_APP;

            // A notification type that fails the support check is dropped without logging.
            if (NotificationType.isSupportedNotificationType(type) && MainApplication.getAppNotificationService() != null && MainApplication.getAppModelService() != null) {
                final JSONObject contentJson = MainApplication.getAppModelService().parsePushNotificationContent(content, type, EventType.TAPPED, tappedActionType, userOpal);
                MainApplication.getAppNotificationService().enqueueAppNotification(new TitaniumAppNotification(tag, type, contentJson));
            }
        }

        // notification already packed as a parcelable
        else if(extras != null && extras.containsKey("titaniumAppNotification")){
            // This branch runs only when the "type", "content" and "userOpal" keys are not all
            // present. The parcelable is enqueued as it is, with no tag or type checks.
            TitaniumAppNotification titaniumAppNotification = extras.getParcelable("titaniumAppNotification");
            if(titaniumAppNotification != null)
                MainApplication.getAppNotificationService().enqueueAppNotification(titaniumAppNotification);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        FullScreenCallManager.INSTANCE.unregister();

        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // cancelAll removes every notification this app has posted, including any call
            // notifications still on screen.
            manager.cancelAll();
        }

        OpenpathMobileAccessCore.getInstance().destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The access core receives the current intent on every resume, so an intent already passed
        // in onNewIntent reaches it a second time here.
        OpenpathMobileAccessCore.getInstance().onNewIntent(getIntent());

        // enqueued notifications are only sent on resumes after the first one
        if (hasStarted) {
            checkSendEnqueuedNotifications();
        }
        hasStarted = true;
    }

    @Override
    public void onIncomingCallFullScreenIntentStarted() {
        // Lets the incoming-call UI show over the lock screen and wake the display.
        // onIncomingCallFullScreenIntentFinished clears both flags again.
        setShowWhenLocked(true);
        setTurnScreenOn(true);
    }

    @Override
    public void onIncomingCallFullScreenIntentFinished() {
        setShowWhenLocked(false);
        setTurnScreenOn(false);
    }
}
