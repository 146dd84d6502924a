/*
 * Checks under Robolectric that starting MainActivity ends in one permission request for phone
 * state and contacts together.
 */
package com.brivivio.call.and.sms.announcer;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.brivivio.call.and.sms.announcer.utils.PERMISSION;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startAsksForPhoneStateAndContacts() {
        // setup runs onCreate, which calls the PERMISSION helpers before the test reads the
        // shadow's requests.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Only the newest request is checked, so its code and its two permissions, in this order,
        // must come from hasPhoneContactPermission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PERMISSION.REQUEST_PERMISSION_CONTACT, request.requestCode);
        assertArrayEquals(new String[]{READ_PHONE_STATE, READ_CONTACTS}, request.requestedPermissions);
    }
}
