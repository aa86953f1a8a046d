// Stand-in for Google Play Games services' leaderboards, which are not served here: only the
// members that the game calls. Scores are kept in memory per leaderboard id, and the leaderboard
// screen's Intent carries that leaderboard's id and its scores in the order they were submitted.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Leaderboards {

    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboard_id";
    public static final String EXTRA_SCORES = "scores";

    private final Map<String, List<Long>> scores = new HashMap<String, List<Long>>();

    public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        if (!scores.containsKey(leaderboardId)) {
            scores.put(leaderboardId, new ArrayList<Long>());
        }
        scores.get(leaderboardId).add(score);
    }

    public synchronized Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        List<Long> submitted = scores.containsKey(leaderboardId)
                ? scores.get(leaderboardId) : new ArrayList<Long>();
        long[] values = new long[submitted.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = submitted.get(i);
        }
        return new Intent(ACTION_SHOW_LEADERBOARD)
                .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
                .putExtra(EXTRA_SCORES, values);
    }
}
