/*
 * Exercises GameServicesWrapper's sign-in through a real PluginActivity under Robolectric. It
 * covers the GET_ACCOUNTS request, the account resolution started for a result, and the permission
 * and activity results routed back through the activity. Unity's callbacks are read back from the
 * log by their Game Services Manager prefix. The auth token is fetched on a background thread, so
 * tests that need it poll with awaitTokens instead of only idling the main looper. Static wrapper
 * state such as the token is cleared in tearDown, so each test starts signed out.
 */
package com.evtetec.starts;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.games.Games;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    /**
     * Prefix of every message sent to Unity's Game Services Manager; told() strips it so asserts
     * compare only the callback name and argument.
     */
    private static final String GSM = "Game Services Manager.";
    private static final String[] PERMS = {GET_ACCOUNTS};

    @After
    public void tearDown() {
        AppTestSupport.resetStatics();
    }

    private static void addAccount() {
        // Gives the shadow account manager one Google account; without it, as the
        // cancelled-resolution test shows, sign-in goes to the resolution path instead of
        // finishing.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@gmail.com", "com.google"));
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(GET_ACCOUNTS);
    }

    private static void idle() {
        // Runs every task already queued on the main looper, where sign-in steps and activity
        // results are handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Unity's Game Services Manager was told, in order. */
    private static List<String> told() {
        return AppTestSupport.unityMessages(GSM);
    }

    /** Runs the main looper until the n-th auth token reached Unity (the task runs on a background thread). */
    private static void awaitTokens(int n) throws InterruptedException {
        // Up to 500 rounds with a 10 ms sleep each, about five seconds, before failing with what
        // Unity was told.
        for (int i = 0; i < 500; i++) {
            idle();
            // Counts token callbacks rather than checking for any, so a test that reconnects after
            // a restart waits for the second token instead of seeing the first.
            if (told().stream().filter(m -> m.startsWith("GameServicesAuthTokenCallback")).count() >= n) {
                // Idles once more so anything posted to the main looper alongside the token runs
                // before the caller asserts.
                idle();
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no auth token; told " + told());
    }

    private static IntentForResult next(Activity activity) {
        // Takes the oldest not yet read startActivityForResult launch, or null when none is left,
        // so each call consumes one launch.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void signInAsksForPermissionThenSignsInAndSendsPlayerIdAndToken() throws Exception {
        addAccount();
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        GameServicesWrapper.signIn();
        idle();
        // Without the permission, signIn only asks for GET_ACCOUNTS and stays disconnected.
        assertEquals(asList(PERMS), asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertFalse(GameServicesWrapper.isConnected());

        grant();
        // Request code 1 with a grant is what continues sign-in; a later test shows that denials,
        // empty results and other codes do not.
        activity.onRequestPermissionsResult(1, PERMS, new int[] {PERMISSION_GRANTED});
        awaitTokens(1);
        String id = GameServicesWrapper.getCurrentPlayerId();
        String token = GameServicesWrapper.getAuthToken();
        assertTrue(GameServicesWrapper.isConnected());
        assertTrue(id.startsWith("g") && token.startsWith("4/"));
        List<String> told = told();
        Collections.sort(told); // the token comes from a background thread, so no order is fixed
        assertEquals(asList("GameServicesAuthTokenCallback(" + token + ")", "GameServicesUserIdCallback(" + id + ")"), told);
    }

    @Test
    public void cancelledAccountResolutionReportsSignInFailed() {
        grant();
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        GameServicesWrapper.signIn();
        idle();
        IntentForResult resolution = next(activity);
        // With the permission granted but no account, sign-in launches a resolution for result
        // with request code 9002, and Unity hears nothing until its result comes back.
        assertEquals(9002, resolution.requestCode);
        assertTrue(told().isEmpty());

        // receiveResult routes the cancel through the activity's onActivityResult, which yields
        // exactly one failure callback.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(asList("GameServicesSignInFailedCallback(onSignInFailed)"), told());
        assertFalse(GameServicesWrapper.isConnected());
    }

    @Test
    public void signedInPlayerReachesAchievementsLeaderboardShareAndSignsOut() throws Exception {
        addAccount();
        grant();
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        GameServicesWrapper.signIn();
        awaitTokens(1);
        String id = GameServicesWrapper.getCurrentPlayerId();

        GameServicesWrapper.unlockAchievement("ach_first_win");
        GameServicesWrapper.showAchievements();
        IntentForResult shown = next(activity);
        // Achievements open with request code 9001 and carry the signed-in player id and the
        // achievements unlocked so far.
        assertEquals(9001, shown.requestCode);
        assertEquals(Games.ACTION_SHOW_ACHIEVEMENTS, shown.intent.getAction());
        assertEquals(id, shown.intent.getStringExtra(Games.EXTRA_PLAYER_ID));
        assertEquals(asList("ach_first_win"), shown.intent.getStringArrayListExtra(Games.EXTRA_ACHIEVEMENT_IDS));

        GameServicesWrapper.addScoreToLeaderboard(1200, "lb_wins");
        GameServicesWrapper.showLeaderboard("lb_wins");
        shown = next(activity);
        // The leaderboard opens with request code 0, and the score submitted just before as 1200
        // comes back as a long extra.
        assertEquals(0, shown.requestCode);
        assertEquals(Games.ACTION_SHOW_LEADERBOARD, shown.intent.getAction());
        assertEquals("lb_wins", shown.intent.getStringExtra(Games.EXTRA_LEADERBOARD_ID));
        assertEquals(1200L, shown.intent.getLongExtra(Games.EXTRA_SCORE, -1));

        GameServicesWrapper.share("Beat me", "https://example.com/starts", "https://example.com/t.png");
        shown = next(activity);
        assertEquals(Intent.ACTION_SEND, shown.intent.getAction());
        assertEquals("text/plain", shown.intent.getType());
        // share joins text and link with one space; the image URL passed as the third argument
        // does not appear in EXTRA_TEXT.
        assertEquals("Beat me https://example.com/starts", shown.intent.getStringExtra(Intent.EXTRA_TEXT));

        GameServicesWrapper.signOut();
        // signOut disconnects and clears the cached token at once, with no looper idling needed.
        assertFalse(GameServicesWrapper.isConnected());
        assertNull(GameServicesWrapper.getAuthToken());
    }

    @Test
    public void permissionIsRequestedOnlyWhenMissingAndOnlyItsGrantSignsIn() throws Exception {
        addAccount();
        PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
        GameServicesWrapper.signIn();
        // Keeps the one request made while the permission was missing; the assertSame below proves
        // a second signIn with the permission granted asks again for nothing.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // A denial, an empty result (Android sends one when the request is interrupted) and a
        // grant under another request code must each leave sign-in stopped.
        activity.onRequestPermissionsResult(1, PERMS, new int[] {PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, PERMS, new int[0]);
        activity.onRequestPermissionsResult(2, PERMS, new int[] {PERMISSION_GRANTED});
        idle();
        assertFalse(GameServicesWrapper.isConnected());
        assertTrue(told().isEmpty());

        grant();
        GameServicesWrapper.signIn();
        awaitTokens(1);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertTrue(GameServicesWrapper.isConnected());
    }

    @Test
    public void onlyResolutionResultsReachGameHelperAndAnOkOneConnectsOnce() throws Exception {
        grant();
        ActivityController<PluginActivity> controller = Robolectric.buildActivity(PluginActivity.class).setup();
        PluginActivity activity = controller.get();
        GameServicesWrapper.signIn();
        idle();
        IntentForResult resolution = next(activity);
        controller.pause().stop().restart(); // the resolution screen covers the game
        // Request code 9001 belongs to the achievements screen, not the resolution, so this cancel
        // must not reach GameHelper and Unity hears nothing.
        activity.onActivityResult(9001, Activity.RESULT_CANCELED, null);
        idle();
        assertTrue(told().isEmpty());

        // OK connects again; still no account, and a second resolution is not started
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        idle();
        assertNull(next(activity));
        // The failed retry is reported to Unity once as the sign-in failed callback.
        assertEquals(asList("GameServicesSignInFailedCallback(onSignInFailed)"), told());

        GameServicesWrapper.signIn();
        idle();
        resolution = next(activity);
        // Adding the account before the OK result lets the retry succeed and deliver the first
        // token.
        addAccount();
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        awaitTokens(1);
        assertTrue(GameServicesWrapper.isConnected());
    }

    @Test
    public void playerStaysSignedInAcrossRestartsUntilSignOut() throws Exception {
        addAccount();
        grant();
        ActivityController<PluginActivity> controller = Robolectric.buildActivity(PluginActivity.class).setup();
        GameServicesWrapper.signIn();
        awaitTokens(1);
        controller.pause().stop();
        // Stopping the activity disconnects; resuming reconnects without another signIn and
        // fetches a second token, hence awaitTokens(2).
        assertFalse(GameServicesWrapper.isConnected());
        controller.restart().resume();
        awaitTokens(2);
        assertTrue(GameServicesWrapper.isConnected());

        GameServicesWrapper.signOut();
        // After signOut the same stop and restart cycle must not reconnect.
        controller.pause().stop().restart().resume();
        idle();
        assertFalse(GameServicesWrapper.isConnected());
    }
}
