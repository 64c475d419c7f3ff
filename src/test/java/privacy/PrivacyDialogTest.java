/*
 * Each test starts from a plain Activity on which the privacy dialog is shown with a callback that
 * counts its runs in completed, then reads the dialog back as ShadowDialog's latest dialog. With
 * no locale qualifier the dialog offers a No button, the back key closes it and the policy text
 * holds a link. Under the de-rDE and hr-rHR qualifiers the No button is gone and only Agree closes
 * it. PrivacyConfig.privacyAgreed is static, so each test sets or checks it directly.
 */
package privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.theme.sdk.core.config.PrivacyConfig;

import android.app.Activity;
import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ikeyboard.theme.red.moon.samurai.R;
import com.qisi.plugin.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6's rules: EU and non-EU answers, back, the policy link, and never again. */
public class PrivacyDialogTest extends AppTestBase {

    private Activity activity;
    /**
     * Incremented by every callback run, so a test can count completions across repeated show
     * calls.
     */
    private int completed;

    @Before
    public void showDialog() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyDialogHelper.showPrivacyDialogWithCallback(activity, () -> completed++);
    }

    private Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private void back() {
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Advances the test clock by 50 ms so work posted by the key handling runs before callers
        // check the dialog.
        phone.advance(50);
    }

    @Test
    public void outsideEuNoAnswersAndDialogNeverReturns() {
        // Set to true first, so the assertFalse below proves the No tap cleared it rather than it
        // starting out false.
        PrivacyConfig.privacyAgreed = true;
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.btn_no).getVisibility());
        tap(dialog().findViewById(R.id.btn_no));
        assertFalse(dialog().isShowing());
        assertFalse(PrivacyConfig.privacyAgreed);
        assertEquals(activity.getString(R.string.privacy_no_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(1, completed);

        Dialog answered = dialog();
        // A second show call with a fresh callback: the latest dialog stays the same object, so
        // nothing new is shown, yet the callback still runs and completed reaches 2.
        PrivacyDialogHelper.showPrivacyDialogWithCallback(activity, () -> completed++);
        assertEquals(answered, dialog());
        assertEquals(2, completed);
    }

    @Test
    public void outsideEuBackActsAsNoAndLinkOpensPolicy() {
        TextView content = (TextView) dialog().findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // Takes the first ClickableSpan, and the next line checks that the text it covers is the
        // privacy_policy string.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals(activity.getString(R.string.privacy_policy), text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        link.onClick(content);
        // The click must start an activity whose data is an https URL.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("https://"));

        back();
        assertFalse(dialog().isShowing());
        assertEquals(1, completed);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inEuOnlyAgreeCloses() {
        assertEquals(View.GONE, dialog().findViewById(R.id.btn_no).getVisibility());
        back();
        // In the EU the back key leaves the dialog open, unlike the test above.
        assertTrue(dialog().isShowing());
        tap(dialog().findViewById(R.id.btn_agree));
        assertFalse(dialog().isShowing());
        assertTrue(PrivacyConfig.privacyAgreed);
        assertEquals(activity.getString(R.string.privacy_agree_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(logged("eu_privacy_pop button_click"));
    }

    @Test
    @Config(qualifiers = "hr-rHR")
    public void croatiaCountsAsEu() {
        assertEquals(View.GONE, dialog().findViewById(R.id.btn_no).getVisibility());
    }
}
