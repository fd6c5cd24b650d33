/*
 * Tests that GiftActivity, opened from a link, saves the link's host and path under "url" in two
 * preference files: the one named after the package and the ".v2.playerprefs" one. It then starts
 * the messaging player activity and finishes. An intent with no link writes nothing.
 */
package com.renvivia.giftlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GiftActivityTest {
    /**
     * Every launch must start the player activity and finish, whether or not the intent carries a
     * link.
     */
    private GiftActivity open(Intent intent) {
        GiftActivity activity = Robolectric.buildActivity(GiftActivity.class, intent).setup().get();
        assertEquals("com.google.firebase.MessagingUnityPlayerActivity",
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void storesTheLinkInBothPreferenceFilesThenHandsOff() {
        GiftActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gift.example/abc?x=1")));
        String pkg = activity.getPackageName();
        for (String file : new String[]{pkg, pkg + ".v2.playerprefs"}) {
            assertEquals("gift.example/abc", activity.getSharedPreferences(file, Context.MODE_PRIVATE).getString("url", null));
        }

        // The stored url is cleared first, so a url present after the launch with no link could
        // only have been written by that launch.
        activity.getSharedPreferences(pkg, Context.MODE_PRIVATE).edit().clear().commit();
        assertFalse(open(new Intent()).getSharedPreferences(pkg, Context.MODE_PRIVATE).contains("url"));
    }
}
