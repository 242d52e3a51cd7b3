/*
 * Drives the email-binding dialog of the settings screen under Robolectric against the test server
 * kept in mServer. It checks five cases in turn: a malformed address is refused, a wrong code is
 * refused, a resent code binds, a reopened dialog needs no request, and a cancel during
 * verification keeps the bound email. The small helpers type into and click views inside the
 * dialog's own view. Each click then drains the main looper, so click handlers and posted UI work
 * finish before the next assertion. Server answers are awaited by polling with waitUntil.
 */
package com.telvario.india.gpstracker;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvario.india.gpstracker.ui.SettingActivity;
import com.telvario.india.gpstracker.utils.DataUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import okhttp3.Dispatcher;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BindEmailTest extends AppTestBase {
    /**
     * The one address that is bound; it is compared with the database and with the settings row.
     */
    private static final String EMAIL = "demo@example.com";

    @Test
    public void emailIsBoundWithTheMailedCodeAndAWrongCodeIsRefused() throws Exception {
        signIn();
        SettingActivity setting = start(SettingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
        final View dialog = openDialog(setting);

        // The address has no top-level part. The toast is read right after the click without any
        // wait, so this refusal happens on the main thread.
        typeIn(dialog, R.id.edit_binding_email, "demo@example");
        clickIn(dialog, R.id.ok);
        assertEquals("invalidation Email: demo@example", ShadowToast.getTextOfLatestToast());
        typeIn(dialog, R.id.edit_binding_email, EMAIL);
        clickIn(dialog, R.id.ok);
        // The verification-code field becomes visible only after the request to mail a code has
        // been answered.
        awaitCodeField(dialog);
        String code = mServer.getLastEmailCode();
        assertNotNull(code);

        // Appending a digit gives a code that is wrong but still starts with the real one.
        typeIn(dialog, R.id.edit_verification_code, code + "9");
        clickIn(dialog, R.id.ok);
        waitForToast("Verify email failure");
        // A failed check leaves the dialog open for another try and stores nothing.
        assertTrue(((DialogFragment) setting.getSupportFragmentManager().findFragmentByTag("binding_email"))
                .getDialog().isShowing());
        assertNull(storedEmail());

        // Resend mails a new code, and the new code is the one that binds.
        final String firstCode = code;
        clickIn(dialog, R.id.btn_resend);
        // The OK button must be enabled again, and the server's last code must differ from the
        // first one.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !firstCode.equals(mServer.getLastEmailCode()) && dialog.findViewById(R.id.ok).isEnabled();
            }
        });
        code = mServer.getLastEmailCode();
        typeIn(dialog, R.id.edit_verification_code, code);
        clickIn(dialog, R.id.ok);
        waitForToast("Binding email success");
        // Success removes the dialog fragment, stores the email and shows it on the settings row.
        assertNull(setting.getSupportFragmentManager().findFragmentByTag("binding_email"));
        assertEquals(EMAIL, storedEmail());
        assertEquals(EMAIL, ((TextView) setting.findViewById(R.id.setting_bind_email)).getText().toString());

        // reopened, the dialog shows the bound email and OK asks nothing more of the server
        View again = openDialog(setting);
        assertEquals(EMAIL, ((EditText) again.findViewById(R.id.edit_binding_email)).getText().toString());
        clickIn(again, R.id.ok);
        assertEquals("Email already setting", ShadowToast.getTextOfLatestToast());

        // Cancelled while the code is checked, the dialog lets the late answer pass.
        typeIn(again, R.id.edit_binding_email, "other@example.com");
        clickIn(again, R.id.ok);
        awaitCodeField(again);
        typeIn(again, R.id.edit_verification_code, mServer.getLastEmailCode() + "9");
        // Both clicks run while this thread holds mServer's monitor. Any server code that
        // synchronizes on that object therefore cannot answer the verify request until cancel has
        // been clicked.
        synchronized (mServer) {
            clickIn(again, R.id.ok);
            clickIn(again, R.id.cancel);
        }
        // When the dispatcher has no running call, the late answer has arrived, and idling the
        // looper then runs its main-thread callback.
        final Dispatcher calls = AppApplication.getOkHttpClient().dispatcher();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return calls.runningCallsCount() == 0;
            }
        });
        shadowOf(getMainLooper()).idle();
        // The late failure does not bring the dialog back, and the first bound email stays stored.
        assertNull(setting.getSupportFragmentManager().findFragmentByTag("binding_email"));
        assertEquals(EMAIL, storedEmail());
    }

    /**
     * Waits until the code field is shown, which marks that the server has answered the request
     * for a code.
     */
    private static void awaitCodeField(final View dialog) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog.findViewById(R.id.til_verification_code).getVisibility() == View.VISIBLE;
            }
        });
    }

    /**
     * Clicking the bound-email row shows the dialog fragment tagged "binding_email", and its root
     * view is returned for the typeIn and clickIn helpers.
     */
    private static View openDialog(SettingActivity setting) {
        click(setting, R.id.setting_bind_email);
        return ((DialogFragment) setting.getSupportFragmentManager().findFragmentByTag("binding_email")).getView();
    }

    /**
     * Reads through a new DAO session by the current user's id, so the value comes from the
     * database and not from the in-memory user.
     */
    private static String storedEmail() {
        return AppApplication.getNewSession().getUserDao().load(DataUtil.getUser().getId()).getEmail();
    }

    private static void typeIn(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Draining the main looper after the click lets the handler and any UI work it posts run
     * before the caller asserts.
     */
    private static void clickIn(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }
}
