/*
 * Fetches the Firebase Cloud Messaging registration token asynchronously and passes the outcome to
 * a listener supplied by the caller.
 */
package com.norvevik.mobile.services;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norvevik.mobileaccesscore.OpenpathLogging;

public class TitaniumFirebaseService implements ITitaniumFirebaseService {
    /**
     * Callback pair for the token fetch. When the task completes, exactly one of the two methods
     * is called.
     */
    public interface DeviceTokenListener {
        void onSuccess(String token);
        void onError(Exception e);
    }

    @Override
    public void getDeviceToken(DeviceTokenListener listener) {
        // Returns at once without a token, so callers must wait for the listener rather than
        // expect a value here.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            OpenpathLogging.e("Fetching FCM registration token failed", task.getException());
                            listener.onError(task.getException());
                            // Returning here stops onSuccess from also being called after a
                            // failure.
                            return;
                        }

                        String token = task.getResult();
                        listener.onSuccess(token);
                    }
                });
    }
}
