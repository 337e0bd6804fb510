/*
 * Stand-in for Google Play services' Games API, which no registry serves: the player is derived from
 * the client's signed-in account; unlocked achievements and best scores are kept per player in
 * SharedPreferences, and the achievements and leaderboard screens are intents that carry them.
 */
package com.google.android.gms.games;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class Games {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_PLAYER_ID = "com.google.android.gms.games.PLAYER_ID";
    /** ArrayList of the unlocked achievement ids, sorted. */
    public static final String EXTRA_ACHIEVEMENT_IDS = "com.google.android.gms.games.ACHIEVEMENT_IDS";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";
    /** The player's best (highest) score, a long; absent when none was submitted. */
    public static final String EXTRA_SCORE = "com.google.android.gms.games.SCORE";

    public static final class GetServerAuthCodeResult {
        private final Status mStatus;
        private final String mCode;

        GetServerAuthCodeResult(Status status, String code) {
            mStatus = status;
            mCode = code;
        }

        public Status getStatus() {
            return mStatus;
        }

        public String getCode() {
            return mCode;
        }
    }

    /** A fresh one-time code while connected; a SIGN_IN_REQUIRED status with no code when not. */
    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client, String serverClientId) {
        boolean connected = client.isConnected();
        return new PendingResult<>(new GetServerAuthCodeResult(
                new Status(connected ? Status.SUCCESS : ConnectionResult.SIGN_IN_REQUIRED),
                connected ? "4/" + UUID.randomUUID() : null));
    }

    public static void signOut(GoogleApiClient client) {
        // Only disconnects, so the next connect signs the same first account straight back in,
        // whereas the Games API's sign-out clears the chosen account.
        client.disconnect();
    }

    private static SharedPreferences prefs(GoogleApiClient client) {
        return client.getContext().getSharedPreferences("com.google.android.gms.games", Context.MODE_PRIVATE);
    }

    public static final class Players {
        /** "g" and digits derived from the signed-in account's name; null when not connected. */
        public static String getCurrentPlayerId(GoogleApiClient client) {
            Account account = client.getAccount();
            return account == null ? null : "g" + (UUID.nameUUIDFromBytes(
                    account.name.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE);
        }
    }

    public static final class Achievements {
        private static Set<String> unlocked(GoogleApiClient client, String playerId) {
            return new TreeSet<>(prefs(client).getStringSet("achievements/" + playerId, new HashSet<>()));
        }

        /** Records the achievement as unlocked for the signed-in player; ignored when not connected. */
        public static void unlockImmediate(GoogleApiClient client, String achievementId) {
            String playerId = Players.getCurrentPlayerId(client);
            if (playerId != null) {
                Set<String> ids = unlocked(client, playerId);
                ids.add(achievementId);
                prefs(client).edit().putStringSet("achievements/" + playerId, ids).commit();
            }
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            // When not connected the player id is null and the intent carries whatever is stored
            // under achievements/null, where the Games API would throw IllegalStateException for a
            // client that is not connected.
            String playerId = Players.getCurrentPlayerId(client);
            return new Intent(ACTION_SHOW_ACHIEVEMENTS).putExtra(EXTRA_PLAYER_ID, playerId)
                    .putStringArrayListExtra(EXTRA_ACHIEVEMENT_IDS, new ArrayList<>(unlocked(client, playerId)));
        }
    }

    public static final class Leaderboards {
        /** Keeps the signed-in player's highest score on the leaderboard; ignored when not connected. */
        public static void submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score, String scoreTag) {
            String playerId = Players.getCurrentPlayerId(client);
            String key = "score/" + playerId + "/" + leaderboardId;
            // Always keeps the highest score, whereas a Play Games leaderboard can be set up so
            // that lower scores rank better.
            if (playerId != null && score > prefs(client).getLong(key, Long.MIN_VALUE)) {
                prefs(client).edit().putLong(key, score).commit();
            }
        }

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            String playerId = Players.getCurrentPlayerId(client);
            String key = "score/" + playerId + "/" + leaderboardId;
            Intent intent = new Intent(ACTION_SHOW_LEADERBOARD).putExtra(EXTRA_PLAYER_ID, playerId)
                    .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
            return prefs(client).contains(key) ? intent.putExtra(EXTRA_SCORE, prefs(client).getLong(key, 0)) : intent;
        }
    }
}
