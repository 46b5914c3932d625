/*
 * Checks that an OpenpathConfig built with no settings returns foreground-notification resource
 * ids that resolve in the application: the title to its default string and the icon to a drawable.
 */
package com.norvevik.mobileaccesscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OpenpathConfigTest {

    @Test
    public void defaultNotificationResourcesResolveByTheirIds() {
        Context context = RuntimeEnvironment.getApplication();
        OpenpathConfig config = new OpenpathConfig.Builder().build();

        // The title is compared to the exact default text, so changing that string resource breaks
        // this assertion.
        assertEquals("Openpath config foreground notification title.", context.getString(config.getForegroundNotificationTitleRes()));
        assertNotNull(context.getDrawable(config.getForegroundNotificationIconRes()));
    }
}
