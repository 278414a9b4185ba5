/*
 * Robolectric tests that launch MainActivity, take the dialog it shows, and press its star, cancel
 * and exit buttons. Each star tap is checked in two steps: the stars up to the tapped one fill at
 * once, then after the main looper is advanced the dialog must be closed with its stars cleared.
 * One or two stars are expected to start a feedback email, and five stars to open a store page and
 * store the rating in AppManager's preferences.
 */
package top.drararen.blackboxa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import top.drararen.blackboxa.app.AppManager;
import top.drararen.blackboxa.util.AppGoodDialog;

@RunWith(RobolectricTestRunner.class)
public class AppGoodDialogTest {
    /**
     * Star view ids in order, so index i holds star i + 1; tapStar and assertStars both depend on
     * this order.
     */
    private static final int[] STARS = {R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5};
    private MainActivity activity;
    private Dialog dialog;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Launching the activity runs its onCreate, which shows the dialog, so the latest dialog
        // is the one under test.
        dialog = ShadowDialog.getLatestDialog();
    }

    /** Asserts that stars 1..filled are filled and the rest empty. */
    private void assertStars(int filled) {
        for (int i = 0; i < STARS.length; i++) {
            // Compares the resource each background was created from: with filled 0 every star
            // must be empty, and with 5 every star filled.
            assertEquals(i < filled ? R.mipmap.tips_start_fill : R.mipmap.tips_start,
                    shadowOf(dialog.findViewById(STARS[i]).getBackground()).getCreatedFromResId());
        }
    }

    private void tapStar(int n) {
        dialog.findViewById(STARS[n - 1]).performClick();
        assertStars(n);
        // Advancing the main looper 250 ms lets a delayed close run, so the close must be posted
        // no later than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertFalse(dialog.isShowing());
        assertStars(0);
    }

    @Test
    public void startShowsEmptyStarsCancelAndExit() {
        assertTrue(dialog.isShowing());
        assertStars(0);
        assertEquals("Cancel", ((TextView) dialog.findViewById(R.id.btn_cancel)).getText().toString());
        assertEquals("Exit", ((TextView) dialog.findViewById(R.id.btn_exit)).getText().toString());
        // The dialog must stay open when the user touches outside it.
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        // Confirms the application is AppManager, so the static preference getter used below is
        // already set.
        assertTrue(activity.getApplication() instanceof AppManager);
    }

    @Test
    public void cancelClosesAndAppStaysInFront() {
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        // Cancel only hides the dialog: the activity keeps running and its task stays in front.
        assertFalse(activity.isFinishing());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        ((AppGoodDialog) dialog).setShow();
        // setShow reopens the same dialog instance, and setCancel closes it again.
        assertTrue(dialog.isShowing());
        ((AppGoodDialog) dialog).setCancel();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitClosesAndSendsTaskToBack() {
        dialog.findViewById(R.id.btn_exit).performClick();
        assertFalse(dialog.isShowing());
        // Exit moves the task to the background rather than finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void twoStarsSendFeedbackEmail() {
        tapStar(2);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:feedback@mail.example", email.getDataString());
        assertEquals("BlackBoxA Feedback/Suggestion", email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body must carry the app version, 1.0 in the test build, and the running Android
        // release.
        assertTrue(body, body.contains("『BlackBoxA』: 1.0\n"));
        assertTrue(body, body.contains("『Android』 : " + Build.VERSION.RELEASE));
        // Without an email app the dialog still closes and the app goes on.
        shadowOf(activity.getApplication()).checkActivities(true);
        ((AppGoodDialog) dialog).setShow();
        // With checkActivities on, starting an intent that nothing handles throws, yet one star
        // must still close the dialog and leave the activity running.
        tapStar(1);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void threeStarsAndUpCancelWhileOneAndTwoDismissAndShowingAgainStartsEmpty() {
        // A one-element array lets the lambda change the count.
        int[] cancels = {0};
        dialog.setOnCancelListener(d -> cancels[0]++);
        for (int n = 1; n <= 5; n++) {
            ((AppGoodDialog) dialog).setShow();
            assertStars(0);
            tapStar(n);
            // Trace: taps 1 and 2 leave the count at 0, and taps 3, 4 and 5 raise it to 1, 2 and
            // 3, which equals max(0, n - 2).
            assertEquals(Math.max(0, n - 2), cancels[0]);
        }
    }

    @Test
    public void fiveStarsOpenStoreAndRememberRating() {
        // Epoch seconds taken before the tap give the lower bound for the stored date.
        long before = System.currentTimeMillis() / 1000;
        tapStar(5);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=top.drararen.blackboxa", market.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, market.getFlags());
        assertRatingRemembered(before);
    }

    @Test
    public void fiveStarsWithoutStoreAppOpenWebStore() {
        long before = System.currentTimeMillis() / 1000;
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=top.drararen.blackboxa"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web URL resolves to an activity, so with checking on, the market link cannot
        // start and the web page must be opened.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        tapStar(5);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertRatingRemembered(before);
    }

    private void assertRatingRemembered(long before) {
        SharedPreferences prefs = AppManager.getMRateSharedPreferences();
        assertTrue(prefs.getBoolean("is_appraise", false));
        String date = prefs.getString("appraiseDate", "");
        // The date must be ten digits of epoch seconds, and it is then parsed and checked to lie
        // between the time before the tap and now.
        assertTrue(date, date.matches("\\d{10}"));
        long seconds = Long.parseLong(date);
        assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
    }
}
