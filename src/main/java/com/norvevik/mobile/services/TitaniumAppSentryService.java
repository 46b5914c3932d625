/*
 * Reports an error-level event to Sentry, using a throwable when one is given, and reads a user id
 * and one extra value from a string map. Exceptions thrown while building or sending the event are
 * swallowed and only logged locally.
 */
package com.norvevik.mobile.services;

import com.norvevik.mobileaccesscore.OpenpathLogging;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.Message;
import io.sentry.protocol.User;

import java.util.Map;

public class TitaniumAppSentryService implements ITitaniumAppSentryService {
    @Override
    public void logErrorMessage(String message, Map<String, String> extras, Throwable e) {
        try {
            SentryEvent event;
            // With a throwable, the event carries its exception and stack trace. Without one, it
            // is a message-only event.
            if (e != null) {
                event = new SentryEvent(e);
            } else {
                event = new SentryEvent();
            }
            event.setLevel(SentryLevel.ERROR);

            Message m = new Message();
            m.setMessage(message);
            event.setMessage(m);

            // Only the "userId" and "userOpal" keys are read, and any other entries are ignored. A
            // null map skips both user and extra.
            if (extras != null) {
                String userId = extras.get("userId");
                if (userId != null) {
                    User user = new User();
                    user.setId(userId);
                    event.setUser(user);
                }

                String userOpal = extras.get("userOpal");
                if (userOpal != null) {
                    event.setExtra("userOpal", userOpal);
                }
            }
            Sentry.captureEvent(event);
        } catch (Exception ex) {
            // Catching here keeps a failed report from interrupting the caller's flow.
            OpenpathLogging.e("got error logging to Sentry");
        }
    }
}
