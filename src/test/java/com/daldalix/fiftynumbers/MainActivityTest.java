/*
 * Drives MainActivity under Robolectric the way a player would. start() builds and resumes the
 * activity, touch and tap send real touch events, and idle/idleFor run the main looper so posted
 * countdown and box work takes effect. Helpers read the fragment in R.id.fragment_container and
 * the app's shared preferences, and tests reach into GameFragment's fields to set or read its
 * clock and sequence counter. Each test must call start() first, because activity and controller
 * are set only there. Leaderboard checks read the Intent the activity started, which carries the
 * leaderboard id and the submitted scores in submit order.
 */
package com.daldalix.fiftynumbers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.games.leaderboard.Leaderboards;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * Plays the game as the launcher joins its parts: MainActivity, the menu and the game screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reassigned by each start(); tearDown uses it to run the last activity down.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void setUp() {
        // Gives every media source a 50 ms duration and no preparation delay, so the menu and game
        // sound players can prepare and play under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(50, 0));
    }

    /** Leaving the activity mid-game must not throw from GameFragment.onDestroy. */
    @After
    public void tearDown() {
        // Null only when a test never called start().
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    void start() {
        // setup() runs create, start, resume and visible, so the menu is attached and onStart has
        // already connected the client before any button is touched.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    void idle() {
        // Runs only tasks already due and does not move the clock, so timed steps need idleFor.
        shadowOf(getMainLooper()).idle();
    }

    void idleFor(long millis) {
        // Moves the looper clock forward by millis and runs each task that falls due; for example,
        // idleFor(1000) advances the countdown one step.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void touch(View view) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at (0, 0) go through the view's touch handling rather than
        // performClick, so handlers acting on either event see them.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the file name from the app's own string resource, so values stored here are the
        // ones the menu is expected to show.
        return context.getSharedPreferences(context.getString(R.string.share_preferences),
                Context.MODE_PRIVATE);
    }

    /**
     * ticks are hundredths of a second; commit() writes at once, so the next start() reads the new
     * value.
     */
    void storeBest(int min, int sec, int ticks) {
        prefs().edit().putInt(activity.getString(R.string.saved_best_time_min), min)
                .putInt(activity.getString(R.string.saved_best_time_sec), sec)
                .putInt(activity.getString(R.string.saved_best_time_milisec), ticks).commit();
    }

    int saved(int key) {
        // -1 marks a key that was never written.
        return prefs().getInt(activity.getString(key), -1);
    }

    /** The game clock in 10 ms ticks, 100 to a second. */
    int ticks(GameFragment game) {
        // For example, 1 m 5 s 30 ticks gives (60 + 5) * 100 + 30 = 6530.
        return (game.minute * 60 + game.second) * 100 + game.milliSecond;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    Object screen() {
        // The menu or game fragment now in the main container, or null.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    GameFragment play() {
        // idle() inside touch lets the replace transaction commit, so screen() already returns the
        // new GameFragment.
        touch(activity.findViewById(R.id.playButton));
        return (GameFragment) screen();
    }

    /** Plays through the countdown to a fresh board. */
    GameFragment playToBoard() {
        GameFragment game = play();
        // Four one-second steps (3, 2, 1, Go) must pass before the board is dealt.
        idleFor(4000);
        return game;
    }

    /** Ends a game during its countdown with the given run time. */
    GameFragment playAndEndIn(int min, int sec, int ticks) {
        GameFragment game = play();
        // Setting the clock fields and then calling gameEnd() during the countdown makes the
        // result depend only on the given time, not on taps.
        game.minute = min;
        game.second = sec;
        game.milliSecond = ticks;
        game.gameEnd();
        return game;
    }

    Button box(GameFragment game, int number) {
        // Finds a box by its label; returns null once that number has been tapped away.
        for (int i = 0; i < game.gameBoard.getChildCount(); i++) {
            Button box = (Button) game.gameBoard.getChildAt(i);
            if (box.getText().toString().equals(String.valueOf(number))) {
                return box;
            }
        }
        return null;
    }

    void tap(GameFragment game, int number) {
        touch(box(game, number));
        // Gives work posted by the tap, such as a replacement box, time to run before the next
        // tap.
        idleFor(400);
    }

    void assertPlayed(int rawId, MediaPlayer player) {
        assertEquals(rawId, shadowOf(player).getSourceResId());
    }

    @Test
    public void startShowsNoRecordThenTheStoredBestTime() {
        start();
        assertTrue(screen() instanceof MenuFragment);
        assertEquals(activity.getString(R.string.no_record), text(R.id.main_best_time));
        // Tears down the first activity so the second start() reads the stored best afresh.
        controller.pause().stop().destroy();

        storeBest(1, 5, 30);
        start();
        // The menu shows the time unpadded.
        assertEquals("1 m : 5 s : 30 ms", text(R.id.main_best_time));
    }

    @Test
    public void playButtonPlaysSoundAndShowsGameWithListener() {
        start();
        MenuFragment menu = (MenuFragment) screen();
        assertSame(activity, menu.mListener);
        GameFragment game = play();
        // Checks the menu's own player even though the menu has already been replaced.
        assertPlayed(R.raw.cool_down, menu.coolDownSound);
        assertNotNull(game);
        assertSame(activity, game.mListener);
    }

    @Test
    public void countdownStepsEverySecondThenStartsTheBoard() {
        start();
        GameFragment game = play();
        assertTrue(shown(R.id.ready_screen));
        // Each label stays for one second, and the board stays empty until Go has passed.
        for (String step : new String[]{"3", "2", "1", "Go"}) {
            assertEquals(step, text(R.id.ready_timer));
            assertEquals(0, game.gameBoard.getChildCount());
            idleFor(1000);
        }
        assertTrue(game.gamePlaying);
        assertTrue(shown(R.id.main_panel));
        assertFalse(shown(R.id.ready_screen));
        assertEquals(25, game.gameBoard.getChildCount());
    }

    @Test
    public void boardHoldsOneToTwentyFiveInAGridAndTheClockRuns() throws Exception {
        start();
        GameFragment game = playToBoard();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The board must be a square as wide as the shorter screen side; every box must fit inside
        // it, and five distinct left and top margins mean a 5 by 5 grid.
        int side = Math.min(metrics.widthPixels, metrics.heightPixels);
        assertEquals(side, game.gameBoard.getLayoutParams().width);
        assertEquals(side, game.gameBoard.getLayoutParams().height);

        Set<Integer> lefts = new HashSet<>();
        Set<Integer> tops = new HashSet<>();
        for (int number = 1; number <= 25; number++) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) box(game, number).getLayoutParams();
            assertTrue(params.leftMargin + params.width <= side);
            assertTrue(params.topMargin + params.height <= side);
            lefts.add(params.leftMargin);
            tops.add(params.topMargin);
        }
        assertEquals(5, lefts.size());
        assertEquals(5, tops.size());

        // Waits in real time, then idles so any queued display update runs.
        Thread.sleep(200);
        idle();
        assertNotEquals(activity.getString(R.string.initial_timer), text(R.id.game_timing));
        assertTrue(text(R.id.game_timing).matches("\\d\\d : \\d\\d : \\d\\d '"));
    }

    @Test
    public void rightNumberMakesWayForASecondHalfNumberAndAWrongOneChangesNothing() {
        start();
        GameFragment game = playToBoard();
        // 2 before 1 is wrong: the wrong sound plays, the counter stays 0 and the same Button
        // stays in place.
        Button two = box(game, 2);
        tap(game, 2);
        assertPlayed(R.raw.wrong, game.clickWrongSound);
        assertEquals(0, game.gameSequenceCounter);
        assertSame(two, box(game, 2));
        assertEquals(25, game.gameBoard.getChildCount());

        Button one = box(game, 1);
        tap(game, 1);
        assertPlayed(R.raw.click_correctly, game.clickCorrectSound);
        assertEquals(1, game.gameSequenceCounter);
        assertNull(box(game, 1));
        assertEquals(25, game.gameBoard.getChildCount());
        // The replacement is appended last, at index 24, and takes over the removed box's i and j
        // grid tags.
        Button added = (Button) game.gameBoard.getChildAt(24);
        int number = Integer.parseInt(added.getText().toString());
        assertTrue(number >= 26 && number <= 50);
        assertEquals(one.getTag(R.id.i_tag), added.getTag(R.id.i_tag));
        assertEquals(one.getTag(R.id.j_tag), added.getTag(R.id.j_tag));
    }

    @Test
    public void pauseStopsTheClockAndReshufflesAndResumeGoesOn() throws Exception {
        start();
        GameFragment game = playToBoard();
        tap(game, 1);
        // Paused before the replacement box for 2 is due
        box(game, 2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        activity.findViewById(R.id.pause_button).performClick();
        // The count is read after the short sleep, so a tick already running cannot raise it
        // later.
        Thread.sleep(20); // lets a tick already under way finish
        int paused = ticks(game);
        assertTrue(shown(R.id.pause_screen));
        assertFalse(shown(R.id.main_panel));
        idleFor(400);
        assertEquals(25, game.gameBoard.getChildCount());
        assertNull(box(game, 1));
        assertNull(box(game, 2));
        assertNotNull(box(game, 3));

        // The clock must not move while the pause screen is up.
        Thread.sleep(100);
        assertEquals(paused, ticks(game));

        activity.findViewById(R.id.resume_button).performClick();
        assertTrue(shown(R.id.main_panel));
        assertFalse(shown(R.id.pause_screen));
        Thread.sleep(100);
        assertTrue(ticks(game) > paused);
        tap(game, 3);
        // A counter of 3 shows that the touch on 2, which landed before the pause, was counted.
        assertEquals(3, game.gameSequenceCounter);
    }

    @Test
    public void wholeGameEndsWithTheNewRecordSavedShownAndAnAdAndQuitShowsItOnTheMenu() {
        start();
        GameFragment game = playToBoard();
        // Numbers 26 to 50 exist only as replacements, each added within the 400 ms idle of tap().
        for (int number = 1; number <= 50; number++) {
            tap(game, number);
        }
        assertFalse(game.gamePlaying);
        assertTrue(shown(R.id.end_screen));
        assertTrue(shown(R.id.new_record_greeting));
        // The end screen pads each field to two digits; minutes are compared through the text
        // only, not through saved prefs.
        String time = String.format("%02d m : %02d s : %02d ms",
                game.minute, game.second, game.milliSecond);
        assertEquals(time, text(R.id.your_time));
        assertEquals(time, text(R.id.best_time));
        assertEquals(game.second, saved(R.string.saved_best_time_sec));
        assertEquals(game.milliSecond, saved(R.string.saved_best_time_milisec));
        // The end-of-game ad is expected to appear as the latest dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String best = String.format("%d m : %d s : %d ms", game.minute, game.second, game.milliSecond);

        // Play again, count down, pause and quit, so quitting from the pause screen must bring
        // back the menu with the new best, unpadded.
        touch(activity.findViewById(R.id.play_again));
        idleFor(4000);
        activity.findViewById(R.id.pause_button).performClick();
        activity.findViewById(R.id.quit_button).performClick();
        idle();
        assertTrue(screen() instanceof MenuFragment);
        assertEquals(best, text(R.id.main_best_time));
    }

    @Test
    public void onlyABetterTimeIsSaved() {
        start();
        // Row 2 shows that 0:59.90 beats 1:05.40 although its seconds field is larger, so times
        // are compared as totals; rows 3 and 4 show that only a strictly lower time is saved,
        // since a tie is not.
        int[][] runs = {
                // best min, sec, ticks; run min, sec, ticks; saved
                {1, 5, 40, 1, 3, 90, 1},
                {1, 5, 40, 0, 59, 90, 1},
                {1, 5, 40, 1, 5, 30, 1},
                {1, 5, 40, 1, 5, 40, 0},
                {1, 5, 40, 1, 5, 50, 0},
                {1, 5, 40, 2, 0, 0, 0},
        };
        for (int[] run : runs) {
            storeBest(run[0], run[1], run[2]);
            playAndEndIn(run[3], run[4], run[5]);
            boolean better = run[6] == 1;
            assertEquals(better, shown(R.id.new_record_greeting));
            assertEquals(better ? run[4] : run[1], saved(R.string.saved_best_time_sec));
            assertEquals(better ? run[5] : run[2], saved(R.string.saved_best_time_milisec));
            // Returns to the menu so the next run's play() finds playButton.
            activity.onQuit();
            idle();
        }
    }

    @Test
    public void playAgainStartsANewCountdownAndAFreshBoard() {
        start();
        GameFragment game = playAndEndIn(0, 9, 50);
        // Play again reuses the same GameFragment, so the old reference sees the reset counter and
        // refilled board.
        touch(activity.findViewById(R.id.play_again));
        assertTrue(shown(R.id.ready_screen));
        assertFalse(shown(R.id.end_screen));
        assertEquals("3", text(R.id.ready_timer));
        idleFor(4000);
        assertEquals(25, game.gameBoard.getChildCount());
        assertEquals(0, game.gameSequenceCounter);
        assertNotNull(box(game, 1));
    }

    @Test
    public void bannerShowsWhileAGameIsOn() {
        start();
        // The menu has no banner.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.adFragment));
        play();
        Object banner = activity.getSupportFragmentManager().findFragmentById(R.id.adFragment);
        assertTrue(banner instanceof MainActivity.AdFragment);
        assertTrue(((MainActivity.AdFragment) banner).getView() instanceof AdView);
        // onQuit's transaction replaces only the main container, so the banner's removal must come
        // from the game fragment going away.
        activity.onQuit();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.adFragment));
    }

    Intent startedLeaderboard() {
        // Each call takes the next started activity, so a second call checks a second opening.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_LEADERBOARD, started.requestCode);
        assertEquals(activity.getString(R.string.leaderboard_id),
                started.intent.getStringExtra(Leaderboards.EXTRA_LEADERBOARD_ID));
        return started.intent;
    }

    @Test
    public void leaderboardOpensFromTheMenuAndTheEndScreen() {
        start();
        // The client was connected in onStart, so the first click opens the leaderboard instead of
        // connecting.
        activity.findViewById(R.id.main_leaderboard_button).performClick();
        startedLeaderboard();
        playAndEndIn(0, 9, 50);
        activity.findViewById(R.id.end_screen_leaderboard).performClick();
        startedLeaderboard();
    }

    @Test
    public void newBestTimeReachesTheLeaderboardInMilliseconds() {
        start();
        playAndEndIn(1, 5, 30);
        activity.findViewById(R.id.end_screen_leaderboard).performClick();
        long[] scores = startedLeaderboard().getLongArrayExtra(Leaderboards.EXTRA_SCORES);
        // 1 m 5 s 30 ticks gives ((1 * 60) + 5) * 1000 + 30 * 10 = 65300 ms; the last element is
        // the latest submission.
        assertEquals(65300, scores[scores.length - 1]);
    }
}
