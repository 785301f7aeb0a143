/*
 * Exercises the launcher screen under Robolectric: its drawer, start buttons, menu items and the
 * dialogs they open, checking the activities it starts through ShadowActivity rather than running
 * them. Each test calls start, which builds the activity and consumes the sign-in request it
 * issues straight away, so later getNextStartedActivity calls see only what the test caused.
 * Dialog choices are made by clicking list rows of the latest AlertDialog and then idling the main
 * looper. Started board screens are checked through the bundle stored under the chosen menu item's
 * resource name.
 */
package com.elnodor.craft.beautifulchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Replaced on each start, so a test that starts twice works on the newer screen.
     */
    private MainActivity activity;

    /** Starts the app's launcher activity; signed out, it asks for the sign-in first. */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The sign-in goes through startActivityForResult with RC_SIGN_IN; the plain
        // getNextStartedActivity below pops the same request from the other queue, so it does not
        // show up in later checks.
        assertEquals(SignedInActivity.RC_SIGN_IN,
                shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(activity).getNextStartedActivity();
    }

    private static void idle() {
        // One second of looper time lets delayed callbacks such as dialog dismissal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws frames until the drawer has settled (its animation moves on each frame). */
    private void drawFrames() {
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size so every child has room to draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888));
        // 100 frames of 16 ms give 1.6 s of animation time, each draw pass letting the drawer's
        // motion step on.
        for (int i = 0; i < 100; i++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private Menu menu() {
        return activity.navigationView.getMenu();
    }

    private void select(int itemId) {
        // Runs the item as if tapped in the navigation drawer, with no flags.
        menu().performIdentifierAction(itemId, 0);
        idle();
    }

    private void pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The row index is passed as both position and id, with no view.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    private Bundle startedBoardWith(int itemId) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChessBoardActivity.class.getName(), intent.getComponent().getClassName());
        // The launcher must finish itself when handing over to the board.
        assertTrue(activity.isFinishing());
        // null if the bundle was stored under another item's name, which the callers check.
        return intent.getBundleExtra(activity.getResources().getResourceName(itemId));
    }

    @Test
    public void drawerOpensFromActionBarButtonAndCloses() {
        start();
        // The menu button lives in the action bar's custom view.
        activity.getSupportActionBar().getCustomView().findViewById(R.id.action_menu_button)
                .performClick();
        drawFrames();
        assertTrue(activity.drawerLayout.isDrawerOpen(GravityCompat.START));

        // Back must close the open drawer without starting anything.
        activity.onBackPressed();
        drawFrames();
        assertFalse(activity.drawerLayout.isDrawerOpen(GravityCompat.START));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void variantChooserSavesVariantAndRetitlesItem() {
        start();
        select(R.id.chess_variant);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(2)).setChecked(true);
        idle();

        // The default 0 makes a missing key fail this check.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("variant", 0));
        assertEquals(activity.getString(R.string.variant_960),
                menu().findItem(R.id.chess_variant).getTitle().toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void newGameChoosesTimeControlThenColour() {
        start();
        activity.findViewById(R.id.vs_computer).performClick();
        idle();
        // The fifth time-control row, then the second colour row; the assertions below fix what
        // those rows must produce.
        pick(4);
        pick(1);
        Bundle options = startedBoardWith(R.id.computer);
        assertEquals("300000 5000 300000 5000", options.getSerializable("time control").toString());
        // The second colour row gives 2, while the first row in the next part gives 1.
        assertEquals(2, options.getInt("play as color"));

        start();
        activity.findViewById(R.id.over_the_board).performClick();
        idle();
        // The ninth time-control row must give time parameters that print as all zeros.
        pick(8);
        pick(0);
        options = startedBoardWith(R.id.overTheBoard);
        assertEquals("0 0 0 0", options.getSerializable("time control").toString());
        assertEquals(1, options.getInt("play as color"));
    }

    @Test
    public void onlineAndViewMatchAskToSignInWhileSignedOut() {
        start();
        activity.findViewById(R.id.online).performClick();
        idle();
        // While signed out, online play shows a toast instead of starting anything.
        assertEquals(activity.getString(R.string.feature_blocked_not_signed_in),
                ShadowToast.getTextOfLatestToast());

        // reset clears the first toast so the next check sees only the one from viewMatch.
        ShadowToast.reset();
        select(R.id.viewMatch);
        assertEquals(activity.getString(R.string.feature_blocked_not_signed_in),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void signInAndSignOutSwitchTheMenuItems() {
        // Robolectric's account manager gets an account of type "com.google" for the sign-in to
        // use.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("player@example.com", "com.google"));
        start();
        // start leaves the user signed out, so the sign-in item shows.
        assertTrue(menu().findItem(R.id.signIn).isVisible());

        select(R.id.signIn);
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        // Hands the sign-in intent back as a RESULT_OK result, with the same intent as data.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, signIn);
        idle();
        assertFalse(menu().findItem(R.id.signIn).isVisible());
        assertTrue(menu().findItem(R.id.signOut).isVisible());
        // multiplayerClient exists only while signed in and is cleared on sign-out.
        assertNotNull(activity.multiplayerClient);

        select(R.id.signOut);
        assertTrue(menu().findItem(R.id.signIn).isVisible());
        assertFalse(menu().findItem(R.id.signOut).isVisible());
        assertNull(activity.multiplayerClient);
    }

    @Test
    public void analyzePositionStartsTheBoard() {
        start();
        select(R.id.analyzePosition);
        assertNotNull(startedBoardWith(R.id.analyzePosition));
    }

    @Test
    public void removeAdsDialogEndsUnpaid() {
        start();
        select(R.id.removeAds);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The test pays nothing, so afterwards ads must still be shown and the purchase list must
        // be empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(activity.getAppState().adsRemoved);
        assertTrue(activity.getAppState().showAds);
        assertFalse(activity.billingClient.queryPurchases("inapp").getPurchasesList().iterator().hasNext());
    }

    @Test
    public void rateAppSendsMarketIntentElseWebIntent() {
        start();
        select(R.id.rateThisApp);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The first attempt uses the market scheme with the app's package name.
        assertEquals("market://details?id=" + activity.getPackageName(), market.getDataString());

        String web = "http://play.google.com/store/apps/details?id=" + activity.getPackageName();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        // Registers a browser only for the web URL; checkActivities(true) then makes startActivity
        // throw for intents nothing resolves, so the market intent fails and the web URL is
        // started instead.
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        select(R.id.rateThisApp);
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void settingsReturnTheChangedKeys() {
        start();
        select(R.id.preferences);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

        // Built from the very intent the launcher started.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings)
                .setup().get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(screen);
        // "risk" changes twice and "premove" once; the result must list each key once, as premove
        // then risk, though risk changed first.
        preferences.edit().putString("risk", "50").commit();
        preferences.edit().putBoolean("premove", false).commit();
        preferences.edit().putString("risk", "60").commit();
        // Leaving with back sets RESULT_OK and the "pref_names" array.
        screen.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Arrays.asList("premove", "risk"), Arrays.asList(
                shadowOf(screen).getResultIntent().getStringArrayExtra("pref_names")));
    }
}
