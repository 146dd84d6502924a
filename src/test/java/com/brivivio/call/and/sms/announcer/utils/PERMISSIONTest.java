/*
 * Tests the PERMISSION helpers against MainActivity under Robolectric. For a permission already
 * granted, a helper returns true and shows no dialog. For a denied one without rationale, it
 * requests at once. With rationale, it shows a dialog whose Allow button requests and whose
 * negative button reaches the caller's listener. Shadow package-manager flags set the rationale,
 * and click and allow act on the newest dialog after checking that it is new. The SMS helper
 * instead checks whether NLService is among the running services and sends the user to the
 * notification listener settings.
 */
package com.brivivio.call.and.sms.announcer.utils;

import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.brivivio.call.and.sms.announcer.MainActivity;
import com.brivivio.call.and.sms.announcer.services.NLService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

@RunWith(RobolectricTestRunner.class)
public class PERMISSIONTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity's onCreate already calls the helpers, so dialogs and requests may exist before
     * a test starts. The tests therefore compare against the latest dialog or request, taken just
     * before the step under test.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final List<Integer> cancelled = new ArrayList<>();
    /**
     * Records each which value passed to the caller's listener, so a test can see that the
     * negative button reached it.
     */
    private final DialogInterface.OnClickListener cancel = (dialog, which) -> cancelled.add(which);

    /**
     * Sets what shouldShowRequestPermissionRationale reports for each permission, choosing between
     * the dialog path and the direct request.
     */
    private void rationale(boolean show, String... permissions) {
        for (String permission : permissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, show);
        }
    }

    /** Clicks a button of the newest dialog, which must have come after the given one. */
    private void click(Dialog before, int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The identity check rejects a dialog left from onCreate or from an earlier step.
        assertTrue(dialog != before && dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling the main looper lets the click's handlers run before the caller asserts.
        shadowOf(app.getMainLooper()).idle();
    }

    /** Clicks Allow on the newest dialog, which must request the permissions. */
    private void allow(Dialog before, int requestCode, String... permissions) {
        // The request is taken before the click, so assertNotSame proves that Allow made a new
        // request rather than leaving an older matching one.
        ShadowActivity.PermissionsRequest earlier = shadowOf(activity).getLastRequestedPermission();
        click(before, BUTTON_POSITIVE);
        assertNotSame(earlier, shadowOf(activity).getLastRequestedPermission());
        assertRequested(requestCode, permissions);
    }

    /**
     * Checks the newest request's code and its permissions, in order.
     */
    private void assertRequested(int requestCode, String... permissions) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        assertArrayEquals(permissions, request.requestedPermissions);
    }

    @Test
    public void singlePermissionIsAnsweredRequestedOrExplained() {
        // The two single-permission helpers share one script, indexed alongside their permission
        // and request code.
        List<BiFunction<Activity, DialogInterface.OnClickListener, Boolean>> helpers =
                List.of(PERMISSION::hasContactPermission, PERMISSION::hasPhonePermission);
        String[] permissions = {READ_CONTACTS, READ_PHONE_STATE};
        int[] codes = {PERMISSION.REQUEST_PERMISSION_CONTACT, PERMISSION.REQUEST_PERMISSION_PHONE_STATE};
        for (int i = 0; i < 2; i++) {
            // No rationale is set yet, so the helper returns false and requests the permission
            // directly.
            assertFalse(helpers.get(i).apply(activity, cancel));
            assertRequested(codes[i], permissions[i]);

            // With rationale on, the helper shows a dialog whose negative button passes
            // BUTTON_NEGATIVE to cancel.
            rationale(true, permissions[i]);
            Dialog before = ShadowDialog.getLatestDialog();
            assertFalse(helpers.get(i).apply(activity, cancel));
            click(before, BUTTON_NEGATIVE);
            assertEquals(List.of(BUTTON_NEGATIVE), cancelled);
            // Clearing the record lets the next helper's check start empty.
            cancelled.clear();
            before = ShadowDialog.getLatestDialog();
            // The return value is not checked here; the Allow click must then request the same
            // permission.
            helpers.get(i).apply(activity, cancel);
            allow(before, codes[i], permissions[i]);

            // Once the permission is granted, the helper returns true and opens no dialog, since
            // the latest dialog stays the same object.
            shadowOf(app).grantPermissions(permissions[i]);
            Dialog last = ShadowDialog.getLatestDialog();
            assertTrue(helpers.get(i).apply(activity, cancel));
            assertSame(last, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void phoneContactPermissionAsksForWhatIsMissing() {
        // Each case denies a different subset, and the request must list exactly the denied
        // permissions, phone state before contacts. For example, denying only READ_CONTACTS
        // requests just that one.
        String[][] missing = {{READ_PHONE_STATE, READ_CONTACTS}, {READ_PHONE_STATE}, {READ_CONTACTS}};
        for (String[] permissions : missing) {
            // Granting both first undoes the previous case, then this case's permissions are
            // denied again.
            shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CONTACTS);
            shadowOf(app).denyPermissions(permissions);
            rationale(false, READ_PHONE_STATE, READ_CONTACTS);
            assertFalse(PERMISSION.hasPhoneContactPermission(activity, cancel));
            assertRequested(PERMISSION.REQUEST_PERMISSION_CONTACT, permissions);

            // With rationale for both, a dialog comes first, and its Allow requests the same
            // subset.
            rationale(true, READ_PHONE_STATE, READ_CONTACTS);
            Dialog before = ShadowDialog.getLatestDialog();
            assertFalse(PERMISSION.hasPhoneContactPermission(activity, cancel));
            allow(before, PERMISSION.REQUEST_PERMISSION_CONTACT, permissions);
        }
        shadowOf(app).grantPermissions(READ_PHONE_STATE, READ_CONTACTS);
        assertTrue(PERMISSION.hasPhoneContactPermission(activity, cancel));
    }

    @Test
    public void smsPermissionFollowsTheRunningListener() {
        // No NLService is running yet, so the helper returns false and shows its dialog; Allow
        // opens the notification listener settings.
        Dialog before = ShadowDialog.getLatestDialog();
        assertFalse(PERMISSION.hasSMSPermission(activity, cancel));
        click(before, BUTTON_POSITIVE);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(activity).getNextStartedActivity().getAction());

        // Once NLService is reported among the running services, the helper returns true without a
        // new dialog.
        ActivityManager.RunningServiceInfo listener = new ActivityManager.RunningServiceInfo();
        listener.service = new ComponentName(app, NLService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(listener));
        before = ShadowDialog.getLatestDialog();
        assertTrue(PERMISSION.hasSMSPermission(activity, cancel));
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
