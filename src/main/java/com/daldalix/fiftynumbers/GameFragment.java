/*
 * Runs a timed tapping game in which the numbers 1 to 50 must be tapped in order on a 5x5 board. A
 * three-second countdown driven by Handler posts leads to gameStart, which lays out a shuffled
 * 1..25. While the first half is in play, each correct tap fades its box and refills that cell
 * with the number at the same index of a shuffled 26..50 list. A java.util.Timer ticks every 10 ms
 * on its own thread into minute, second and milliSecond; the UI thread displays them, and gameEnd
 * compares them with a best time kept in SharedPreferences. Pausing stops the clock and redraws
 * the remaining numbers in new cells, and the host hears of records, quits and leaderboard taps
 * through Listener.
 */
package com.daldalix.fiftynumbers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps a round's state in fields shared by the touch listeners, the Handler callbacks and the
 * timer thread. Every view lookup happens in onActivityCreated, so no method that touches a view
 * can run before that.
 */
public class GameFragment extends Fragment {

    /**
     * Stays null until setListener is called. The quit, leaderboard and new-record paths call it
     * without a null check, so it must be set before those buttons are tapped or a round ends.
     */
    Listener mListener = null;
    /**
     * Callbacks to the hosting code for a new best time, a quit request and a leaderboard request.
     */
    public interface Listener {
        /**
         * Called from gameEnd after a faster run has been saved, with the run's minute, second and
         * 10 ms tick count.
         */
        public void onNewBestTime(int cur_min, int cur_sec, int cur_milisec);
        /**
         * Called when the quit button is tapped.
         */
        public void onQuit();
        /**
         * Called when the leaderboard button is tapped.
         */
        public void onTouchLeaderboard();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Pixel sizes set once in onActivityCreated: a box's side, the gap between boxes and at the
     * board's edges, and the side of the square board.
     */
    int boxWidth;
    int spaceWidth;
    int gameBoardWidth;
    TextView timerTextView;
    TextView coolDownTimerTextView;
    TextView bestTime;
    TextView resultTime;
    TextView newRecord;
    /**
     * Each state method shows exactly one of the four panels: readyScreen in setupGame, mainPanel
     * in gameStart and unpauseGame, pauseScreen in pauseGame, and endScreen in gameEnd.
     */
    RelativeLayout mainPanel;
    RelativeLayout gameBoard;
    RelativeLayout readyScreen;
    RelativeLayout pauseScreen;
    RelativeLayout endScreen;
    /**
     * Null whenever the clock is stopped. A cancelled Timer cannot schedule again, so stopTimer
     * drops it and startTimer creates a new one.
     */
    Timer myTimer;
    /**
     * Each of these fields holds only the most recently created player. Every player frees itself
     * in its own completion listener.
     */
    MediaPlayer clickCorrectSound;
    MediaPlayer clickWrongSound;
    MediaPlayer coolDownSound;
    /**
     * Each new box draws its background from this list at random, so neighbouring boxes can share
     * a colour and the colours change whenever the board is redrawn.
     */
    int[] colorList = new int[]{
            Color.rgb(0x98, 0x45, 0xff),
            Color.rgb(0xff, 0x46, 0x06),
            Color.rgb(0xa4, 0xda, 0x00),
            Color.rgb(0xb3, 0x51, 0xdc),
            Color.rgb(0x88, 0x63, 0x36),
            Color.rgb(0xf4, 0xd4, 0x00),
            Color.rgb(0x0e, 0xea, 0x9f),
            Color.rgb(0x84, 0x84, 0x84),
            Color.rgb(0xff, 0xae, 0x00),
            Color.rgb(0x17, 0xc4, 0x00),
            Color.rgb(0xfa, 0x3e, 0xfc),
            Color.rgb(0x26, 0xcb, 0xfa),
            Color.rgb(0xff, 0x39, 0x39),
            Color.rgb(0x38, 0x50, 0xe7),
            Color.rgb(0xdc, 0x23, 0x96),
            Color.rgb(0x5a, 0xd6, 0x5d),
            Color.rgb(0xff, 0x82, 0x06),
            Color.rgb(0xd0, 0xdc, 0x16),
            Color.rgb(0xe8, 0x2e, 0x8a),
    };
    /**
     * Countdown value shown on the ready screen. setupGame sets it to 3, and gameGoingToStart
     * lowers it once a second down to 0.
     */
    int coolDownGameInt;
    /**
     * Shuffled 1..25 and 26..50. Index k is a board cell in row-major order (k = 5 * row +
     * column), so both lists give the number that fills cell k first and then second.
     */
    ArrayList<Integer> numberArrayOne;
    ArrayList<Integer> numberArrayTwo;

    /**
     * Created on the thread that constructs the fragment, and all posted work runs there:
     * countdown steps, refills, removals and grow-ins. Clearing it drops every pending one of
     * them.
     */
    Handler handler = new Handler();

    /**
     * milliSecond holds 10 ms ticks in the range 0..99, not true milliseconds.
     */
    int milliSecond = 0, second = 0, minute = 0;
    /**
     * Count of numbers cleared so far, so the next correct number is this plus one. After the last
     * tap it stays at 49, because gameEnd runs instead of the increment.
     */
    int gameSequenceCounter = 0;
    /**
     * gamePlaying is true from gameStart until gameEnd or onDestroy. gamePause is true between
     * pauseGame and unpauseGame.
     */
    boolean gamePlaying = false;
    boolean gamePause = false;

    /**
     * Stops everything that could call back into a destroyed fragment: first the pending Handler
     * work, then the tick Timer. It then removes the ad fragment.
     */
    @Override
    public void onDestroy() {
        gamePause = false;
        gamePlaying = false;

        if (handler != null) {
            // Passing null removes every pending Runnable and message, including the countdown
            // chain and any delayed refills or removals.
            handler.removeCallbacksAndMessages(null);
        }

        // cancel ends the schedule, purge clears out cancelled tasks, and setting the field to
        // null lets a later startTimer build a fresh Timer.
        if (myTimer != null) {
            myTimer.cancel();
            myTimer.purge();
            myTimer = null;
        }

        // The ad fragment is found by id in this fragment's manager. commitAllowingStateLoss is
        // used because the state may already be saved during destruction, and a plain commit would
        // then throw.
        MainActivity.AdFragment adFragment = (MainActivity.AdFragment)getFragmentManager().findFragmentById(R.id.adFragment);
        if(adFragment != null) {
            getFragmentManager().beginTransaction().remove(adFragment).commitAllowingStateLoss();
        }

        super.onDestroy();
    }

    /**
     * Loaded once in onActivityCreated and shown, if ready, when a round ends.
     */
    private InterstitialAd interstitial;

    /**
     * The view from onCreateView exists by now, so this method wires the buttons, caches the
     * views, sizes the board and then starts the first countdown. setupGame must come after the
     * lookups and the sizing, because it and every later round use them.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Prepare the Interstitial Ad
        interstitial = new InterstitialAd(getActivity());
        // Insert the Ad Unit ID
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // The test device id comes from string resources. Only the request is built here; loadAd
        // then fetches the ad asynchronously.
        AdRequest adRequest = new AdRequest.Builder()
            .addTestDevice(getString(R.string.test_device_id))
            .build();

        // Begin loading your interstitial
        interstitial.loadAd(adRequest);

        Button playAgainButton = (Button) getView().findViewById(R.id.play_again);
        // A touch listener is used instead of a click listener so the button shrinks while
        // pressed. Returning true on ACTION_DOWN is what makes ACTION_UP arrive here, and the
        // release starts a new countdown.
        playAgainButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.animate().setDuration(100).scaleX(0.95F).scaleY(0.9F);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {

                    // A new player is created for each tap and frees itself when playback
                    // completes.
                    coolDownSound = MediaPlayer.create(getActivity(), R.raw.cool_down);
                    coolDownSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    coolDownSound.start();

                    v.animate().setDuration(300).scaleX(1.0F).scaleY(1.0F);
                    // setupGame shows the ready screen and restarts the countdown. gameStart later
                    // rebuilds the board and zeroes the clock, so nothing from the previous round
                    // carries over.
                    setupGame();
                    return true;
                }
                return false;
            }
        });

        // Plays the cue and resumes the clock from the counts saved when pauseGame stopped it.
        Button resumeButton = (Button) getView().findViewById(R.id.resume_button);
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                coolDownSound = MediaPlayer.create(getActivity(), R.raw.cool_down);
                coolDownSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                coolDownSound.start();
                unpauseGame();
            }
        });

        // Hands quitting to the host through onQuit. If the host then destroys the fragment,
        // onDestroy tears down the timer and the Handler work.
        Button quitButton = (Button) getView().findViewById(R.id.quit_button);
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coolDownSound = MediaPlayer.create(getActivity(), R.raw.cool_down);
                coolDownSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                coolDownSound.start();

                mListener.onQuit();
            }
        });

        // Hands the leaderboard request to the host. The end screen stays as it is.
        Button leaderboardButton = (Button) getView().findViewById(R.id.end_screen_leaderboard);
        leaderboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coolDownSound = MediaPlayer.create(getActivity(), R.raw.cool_down);
                coolDownSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                coolDownSound.start();

                mListener.onTouchLeaderboard();
            }
        });

        // Pause plays no sound cue, unlike the other buttons.
        Button pauseButton = (Button) getView().findViewById(R.id.pause_button);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseGame();
            }
        });

        timerTextView = (TextView) getView().findViewById(R.id.game_timing);
        coolDownTimerTextView = (TextView) getView().findViewById(R.id.ready_timer);
        mainPanel = (RelativeLayout) getView().findViewById(R.id.main_panel);
        bestTime = (TextView) getView().findViewById(R.id.best_time);
        resultTime = (TextView) getView().findViewById(R.id.your_time);
        newRecord = (TextView) getView().findViewById(R.id.new_record_greeting);
        readyScreen = (RelativeLayout) getView().findViewById(R.id.ready_screen);
        pauseScreen = (RelativeLayout) getView().findViewById(R.id.pause_screen);
        endScreen = (RelativeLayout) getView().findViewById(R.id.end_screen);
        gameBoard = (RelativeLayout) getView().findViewById(R.id.gameBoard);

        // Sizes are worked out in dp from the shorter screen side and then converted back to
        // pixels.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpHeight = displayMetrics.heightPixels / displayMetrics.density;
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        float boxWidthDp, spaceWidthDp;
        // The board is a square as wide as the shorter side, so it fits in either orientation.
        if(dpWidth < dpHeight) {
            gameBoardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpWidth, getResources().getDisplayMetrics());

            // Five boxes plus six gaps fill the side exactly: 5 * (w / 6) + 6 * (w / 36) = w. On a
            // 360 dp wide portrait screen a box is 60 dp and a gap is 10 dp.
            boxWidthDp = dpWidth / 6;
            spaceWidthDp = boxWidthDp / 6;
        } else {
            gameBoardWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpHeight, getResources().getDisplayMetrics());

            boxWidthDp = dpHeight / 6;
            spaceWidthDp = boxWidthDp / 6;
        }

        // The int casts truncate, so in pixels a row of boxes and gaps can end a pixel or two
        // short of gameBoardWidth.
        boxWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, boxWidthDp, getResources().getDisplayMetrics());
        spaceWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spaceWidthDp, getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams gameBoardParam = new RelativeLayout.LayoutParams(
                gameBoardWidth,
                gameBoardWidth
        );
        gameBoard.setLayoutParams(new RelativeLayout.LayoutParams(
                gameBoardWidth,
                gameBoardWidth
        ));
        // Centres the board in its parent. This second set of params replaces the plain one
        // applied just above.
        gameBoardParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        gameBoard.setLayoutParams(gameBoardParam);

        // Starts the first round's countdown straight away.
        setupGame();

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("50Number", "onCreateView");
        return inflater.inflate(R.layout.activity_game, container, false);
    }

    /**
     * Shows only the ready screen, displaying 3, and starts the countdown chain. The board and the
     * clock stay untouched until gameStart runs about four seconds later.
     */
    void setupGame() {
        pauseScreen.setVisibility(View.INVISIBLE);
        mainPanel.setVisibility(View.INVISIBLE);
        endScreen.setVisibility(View.INVISIBLE);
        readyScreen.setVisibility(View.VISIBLE);

        coolDownGameInt = 3;
        coolDownTimerTextView.setText(String.format("%d", coolDownGameInt));
        gameGoingToStart();
    }

    /**
     * Each call posts one step for 1000 ms later, and each step calls back here. Starting from 3,
     * the else branch lowers it to 2 and then to 1, the first branch lowers it to 0 and shows Go,
     * and the 0 branch starts the round: four seconds in all. Clearing the handler breaks the
     * chain.
     */
    void gameGoingToStart() {

        // At 1 the next step shows Go instead of the digit 0, with the same sound cue.
        if(coolDownGameInt == 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                --coolDownGameInt;
                coolDownTimerTextView.setText("Go");
                coolDownSound = MediaPlayer.create(getActivity(), R.raw.cool_down);
                coolDownSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                coolDownSound.start();
                gameGoingToStart();
                }
            }, 1000);
        } else if(coolDownGameInt == 0) {
            // At 0 the only step left is starting the round, and no sound plays for it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    gameStart();
                }
            }, 1000);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    --coolDownGameInt;
                    coolDownTimerTextView.setText(String.format("%d", coolDownGameInt));
                    coolDownSound = MediaPlayer.create(getActivity(), R.raw.cool_down);
                    coolDownSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    coolDownSound.start();
                    gameGoingToStart();
                }
            }, 1000);
        }
    }

    /**
     * Builds a fresh round: two newly shuffled lists, a full 5x5 board of the first 25 numbers,
     * reset counters and a running clock.
     */
    void gameStart() {
        gamePlaying = true;

        timerTextView.setText(getString(R.string.initial_timer));

        numberArrayOne = new ArrayList<Integer>();
        numberArrayTwo = new ArrayList<Integer>();
        int i;
        for (i = 1; i <= 25; i++) {
            numberArrayOne.add(i);
        }
        for (i = 26; i <= 50; i++) {
            numberArrayTwo.add(i);
        }

        shuffleArray(numberArrayOne);
        shuffleArray(numberArrayTwo);

        // Clear gameBoard
        gameBoard.removeAllViews();

        // Draw the start board
        i = 0;
        int k = 0;
        // Row-major loop. k matches the cell index used by both lists and is stored in the
        // button_sequence tag, so a refill lands in the same cell.
        for (; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                final Button number = new Button(getActivity(), null, R.style.flat_button);
                Random r = new Random();
                number.setBackgroundColor(colorList[r.nextInt(colorList.length)]);
                // The row and column tags let a refill box take this box's position.
                number.setTag(R.id.i_tag, i);
                number.setTag(R.id.j_tag, j);
                number.setTag(R.id.button_sequence, k);
                number.setText(String.format("%d", numberArrayOne.get(k)));
                number.setTextColor(Color.WHITE);
                number.setGravity(Gravity.CENTER);
                number.setTextSize(24);

                ++k;

                // This tap logic is the same as in shuffleBox and addMoreBox. A press shrinks the
                // box, and a release checks its label against gameSequenceCounter + 1.
                number.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(final View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            Log.d("touch", "ACTION_DOWN");
                            v.animate().setDuration(100).scaleX(0.9f).scaleY(0.9f);
                            return true;
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            Button bv = (Button) v;
                            // The label is the box's number, so parsing it gives the value to
                            // compare. At counter 0, only the box showing 1 passes.
                            if (gameSequenceCounter + 1 == Integer.parseInt(bv.getText().toString())) {

                                clickCorrectSound = MediaPlayer.create(getActivity(), R.raw.click_correctly);
                                clickCorrectSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                                clickCorrectSound.start();
                                // The 400 ms grow-and-fade matches the 400 ms delay on the removal
                                // and refill below, so the box vanishes just as its replacement
                                // appears.
                                v.animate().setDuration(400).scaleX(1.3f).scaleY(1.3f).alpha(0);

                                Log.d("touch", "ACTION_UP");

                                // Check if it is the end sequence
                                if (gameSequenceCounter == 49) {
                                    // A count of 49 means this tap was on 50, so the round ends
                                    // without incrementing.
                                    gameEnd();
                                } else {
                                    ++gameSequenceCounter;
                                    // Only clearing one of 1..25 refills a cell. The taps on 1
                                    // through 25 each post one refill, so all of 26..50 are
                                    // placed, one per cell.
                                    if (gameSequenceCounter <= 25) {
                                        final int btTagI = (int) bv.getTag(R.id.i_tag);
                                        final int btTagJ = (int) bv.getTag(R.id.j_tag);
                                        final int buttonSequence = (int) bv.getTag(R.id.button_sequence);
                                        // The stored cell index picks the second-list number for
                                        // the same cell. For example, the box at k = 7 showing
                                        // numberArrayOne.get(7) is replaced by
                                        // numberArrayTwo.get(7).
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                addMoreBox(btTagI, btTagJ, buttonSequence);
                                            }
                                        }, 400);
                                    }
                                }
                                // On every correct tap, the final one included, the tapped box is
                                // removed from the board once its animation ends.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        gameBoard.removeView(v);
                                    }
                                }, 400);

                            } else {
                                // A wrong tap only plays the buzz and restores the box's scale.
                                // The counter and the clock are not affected.
                                clickWrongSound = MediaPlayer.create(getActivity(), R.raw.wrong);
                                clickWrongSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                                clickWrongSound.start();
                                v.animate().setDuration(300).scaleX(1.0F).scaleY(1.0F);
                            }
                            return true;
                        }
                        // Touch actions other than down and up are not consumed.
                        return false;
                    }
                });
                // Each box is placed by margins from the board's top-left corner. Column j starts
                // at gap * (j + 1) + box * j, so with a 60 px box and a 10 px gap the columns
                // start at 10, 80, 150, 220 and 290. Rows follow the same rule.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        boxWidth,
                        boxWidth
                );
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                Log.d("leftMargin", (spaceWidth * (j + 1) + boxWidth * j) + "");
                Log.d("topMargin", (spaceWidth * (i + 1) + boxWidth * i) + "");
                params.leftMargin = spaceWidth * (j + 1) + boxWidth * j;
                params.topMargin = spaceWidth * (i + 1) + boxWidth * i;
                gameBoard.addView(number, params);
            }
        }

        // Start the ui
        pauseScreen.setVisibility(View.INVISIBLE);
        mainPanel.setVisibility(View.VISIBLE);
        endScreen.setVisibility(View.INVISIBLE);
        readyScreen.setVisibility(View.INVISIBLE);
        // The counters are zeroed after the board is drawn and before the timer starts. Because
        // the first tick runs at once, the display starts at 00 : 00 : 01.
        minute = 0;
        second = 0;
        milliSecond = 0;
        gameSequenceCounter = 0;

        startTimer();
    }

    /**
     * Schedules updateTimer every 10 ms on the Timer's own thread, with the first run at once. If
     * a Timer is still set, another repeating task is added to it, so the clock must be stopped
     * before it is started again.
     */
    void startTimer() {
        if (myTimer == null) {
            myTimer = new Timer();
        }
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 0, 10);
    }

    /**
     * Does nothing when the clock is already stopped. Otherwise it cancels the schedule and drops
     * the Timer.
     */
    void stopTimer() {
        if (myTimer != null) {
            myTimer.cancel();
            myTimer.purge();
            myTimer = null;
        }
    }

    /**
     * Called every 10 ms on the Timer thread. milliSecond counts ticks and wraps to 0 on reaching
     * 100, so it displays 00..99. Every 100 ticks add one second, and a minute passes when second
     * is 59 and the wrap happens. It shares the fragment's lock with gameEnd, so a tick still
     * running after cancel cannot change the counters while they are read and saved.
     */
    synchronized void updateTimer() {
        ++milliSecond;
        if (second == 59 && milliSecond == 100) {
            milliSecond = 0;
            second = 0;
            ++minute;
        } else if (milliSecond == 100) {
            milliSecond = 0;
            ++second;
        }

        // Views may only be changed on the UI thread, so the text update is posted there. It reads
        // the fields when it runs, which can be a tick after the one that posted it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // For example, minute 1, second 5 and tick 7 show as 01 : 05 : 07 '.
                timerTextView.setText(String.format("%02d : %02d : %02d '", minute, second, milliSecond));
            }
        });
    }

    /**
     * The clock stops before the board is rebuilt. Pending box additions and removals are dropped,
     * as the rebuilt board already holds every uncleared number. Resuming restarts the tick
     * schedule from the saved minute, second and milliSecond.
     */
    public void pauseGame() {
        stopTimer();
        handler.removeCallbacksAndMessages(null);
        pauseScreen.setVisibility(View.VISIBLE);
        mainPanel.setVisibility(View.INVISIBLE);
        endScreen.setVisibility(View.INVISIBLE);
        readyScreen.setVisibility(View.INVISIBLE);

        // The rebuild runs while mainPanel is hidden, so the new layout only appears on resume.
        shuffleBox();
        gamePause = true;
    }

    /**
     * Restarts the clock and shows the board that pauseGame already rebuilt. The counters carry on
     * from where stopTimer left them.
     */
    public void unpauseGame() {
        startTimer();
        pauseScreen.setVisibility(View.INVISIBLE);
        mainPanel.setVisibility(View.VISIBLE);
        endScreen.setVisibility(View.INVISIBLE);
        readyScreen.setVisibility(View.INVISIBLE);

        gamePause = false;
    }

    /**
     * Redraws only the numbers not yet cleared, in new cells. Both lists are reshuffled; each cell
     * k then shows numberArrayOne.get(k) if that is above the counter, otherwise
     * numberArrayTwo.get(k) if that is, otherwise nothing. Refills read numberArrayTwo at the same
     * cell index, so each cell's second-list number appears either now or when its first-list
     * number is cleared.
     */
    void shuffleBox() {
        numberArrayOne = new ArrayList<Integer>();
        numberArrayTwo = new ArrayList<Integer>();
        int i;
        for (i = 1; i <= 25; i++) {
            numberArrayOne.add(i);
        }
        for (i = 26; i <= 50; i++) {
            numberArrayTwo.add(i);
        }

        shuffleArray(numberArrayOne);
        shuffleArray(numberArrayTwo);

        // Clear gameBoard
        gameBoard.removeAllViews();

        // Redraw the boxes not yet cleared
        i = 0;
        int k = 0;
        for (; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                boolean haveBox = false;
                boolean arrayOne = false;
                // With 3 cleared, the cells whose first-list number is 1, 2 or 3 show their
                // second-list number instead. That gives 22 first-half boxes and 3 second-half
                // ones, the same mix as before the pause. With 30 cleared, no first-list number
                // qualifies, and only the 20 cells holding 31..50 get a box.
                if (numberArrayOne.get(k) > gameSequenceCounter) {
                    // arrayOne records which list supplied the label.
                    haveBox = true;
                    arrayOne = true;
                } else if (numberArrayTwo.get(k) > gameSequenceCounter) {
                    haveBox = true;
                }
                if (haveBox) {
                    final Button number = new Button(getActivity(), null, R.style.flat_button);
                    Random r = new Random();
                    number.setBackgroundColor(colorList[r.nextInt(colorList.length)]);
                    number.setTag(R.id.i_tag, i);
                    number.setTag(R.id.j_tag, j);
                    // The tag keeps k, so a refill posted from this box reads numberArrayTwo at
                    // the same cell.
                    number.setTag(R.id.button_sequence, k);

                    if (arrayOne) {
                        number.setText(String.format("%d", numberArrayOne.get(k)));
                    } else {
                        number.setText(String.format("%d", numberArrayTwo.get(k)));
                    }

                    number.setTextColor(Color.WHITE);
                    number.setGravity(Gravity.CENTER);
                    number.setTextSize(24);

                    // Same tap handling as the boxes built in gameStart.
                    number.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(final View v, MotionEvent event) {

                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                Log.d("touch", "ACTION_DOWN");
                                v.animate().setDuration(100).scaleX(0.9f).scaleY(0.9f);
                                return true;
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                Button bv = (Button) v;
                                if (gameSequenceCounter + 1 == Integer.parseInt(bv.getText().toString())) {

                                    clickCorrectSound = MediaPlayer.create(getActivity(), R.raw.click_correctly);
                                    clickCorrectSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });
                                    clickCorrectSound.start();
                                    v.animate().setDuration(400).scaleX(1.3f).scaleY(1.3f).alpha(0);

                                    Log.d("touch", "ACTION_UP");

                                    // Check if it is the end sequence
                                    if (gameSequenceCounter == 49) {
                                        gameEnd();
                                    } else {
                                        ++gameSequenceCounter;
                                        if (gameSequenceCounter <= 25) {
                                            final int btTagI = (int) bv.getTag(R.id.i_tag);
                                            final int btTagJ = (int) bv.getTag(R.id.j_tag);
                                            final int buttonSequence = (int) bv.getTag(R.id.button_sequence);
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    addMoreBox(btTagI, btTagJ, buttonSequence);
                                                }
                                            }, 400);
                                        }
                                    }
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            gameBoard.removeView(v);
                                        }
                                    }, 400);

                                } else {
                                    clickWrongSound = MediaPlayer.create(getActivity(), R.raw.wrong);
                                    clickWrongSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });
                                    clickWrongSound.start();
                                    v.animate().setDuration(300).scaleX(1.0F).scaleY(1.0F);
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            boxWidth,
                            boxWidth
                    );
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

                    Log.d("leftMargin", (spaceWidth * (j + 1) + boxWidth * j) + "");
                    Log.d("topMargin", (spaceWidth * (i + 1) + boxWidth * i) + "");
                    params.leftMargin = spaceWidth * (j + 1) + boxWidth * j;
                    params.topMargin = spaceWidth * (i + 1) + boxWidth * i;
                    gameBoard.addView(number, params);
                }
                // k advances for every cell, drawn or not, so it stays equal to 5 * i + j.
                ++k;
            }
        }
    }

    /**
     * Runs on the UI thread from the final tap and holds the same lock as updateTimer. It stops
     * the clock, shows the ad if one is ready, and displays this run next to the stored best. If
     * this run is faster, it saves it and tells the host.
     */
    synchronized void gameEnd() {
        stopTimer();
        displayInterstitial();
        gamePlaying = false;
        // The best time is kept as three ints, under keys from string resources, in a private
        // preferences file.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getString(R.string.share_preferences), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // Each of the three parts falls back to the default_time resource when nothing is stored.
        int defaultValue = getResources().getInteger(R.integer.default_time);
        int bestMinute = sharedPref.getInt(getString(R.string.saved_best_time_min), defaultValue);
        int bestSecound = sharedPref.getInt(getString(R.string.saved_best_time_sec), defaultValue);
        int bestMiliSecound = sharedPref.getInt(getString(R.string.saved_best_time_milisec), defaultValue);

        // The greeting starts hidden, and only a record branch shows it.
        newRecord.setVisibility(View.INVISIBLE);
        bestTime.setText(String.format("%02d m : %02d s : %02d ms",
                        bestMinute, bestSecound, bestMiliSecound));
        resultTime.setText(String.format("%02d m : %02d s : %02d ms", minute, second, milliSecond));

        // A stored best of 0, 0, 0 counts as no record, so any finished time replaces it.
        // Otherwise the branches compare minute, then second, then tick. For example, a best of 01
        // : 05 : 40 against a run of 01 : 05 : 32 ties on minute and second and wins on the tick.
        // An equal time is not a record.
        if (bestMinute == 0 && bestSecound == 0 && bestMiliSecound == 0) {
            newRecord.setVisibility(View.VISIBLE);
            editor.putInt(getString(R.string.saved_best_time_min), minute);
            editor.putInt(getString(R.string.saved_best_time_sec), second);
            editor.putInt(getString(R.string.saved_best_time_milisec), milliSecond);
            editor.apply();
            // The host is told after apply. apply writes to disk asynchronously but updates the
            // in-memory preferences at once, so a read made from the callback already sees the new
            // best.
            mListener.onNewBestTime(minute, second, milliSecond);
            bestTime.setText(String.format("%02d m : %02d s : %02d ms",
                            minute, second, milliSecond));
        } else if (bestMinute > minute) {
            newRecord.setVisibility(View.VISIBLE);
            editor.putInt(getString(R.string.saved_best_time_min), minute);
            editor.putInt(getString(R.string.saved_best_time_sec), second);
            editor.putInt(getString(R.string.saved_best_time_milisec), milliSecond);
            editor.apply();
            mListener.onNewBestTime(minute, second, milliSecond);
            bestTime.setText(String.format("%02d m : %02d s : %02d ms",
                            minute, second, milliSecond));
        } else if (bestMinute == minute && bestSecound > second) {
            newRecord.setVisibility(View.VISIBLE);
            editor.putInt(getString(R.string.saved_best_time_min), minute);
            editor.putInt(getString(R.string.saved_best_time_sec), second);
            editor.putInt(getString(R.string.saved_best_time_milisec), milliSecond);
            editor.apply();
            mListener.onNewBestTime(minute, second, milliSecond);
            bestTime.setText(String.format("%02d m : %02d s : %02d ms",
                            minute, second, milliSecond));
        } else if (bestMinute == minute && bestSecound == second && bestMiliSecound > milliSecond) {
            newRecord.setVisibility(View.VISIBLE);
            editor.putInt(getString(R.string.saved_best_time_min), minute);
            editor.putInt(getString(R.string.saved_best_time_sec), second);
            editor.putInt(getString(R.string.saved_best_time_milisec), milliSecond);
            editor.apply();
            mListener.onNewBestTime(minute, second, milliSecond);
            bestTime.setText(String.format("%02d m : %02d s : %02d ms",
                            minute, second, milliSecond));
        }
        pauseScreen.setVisibility(View.INVISIBLE);
        mainPanel.setVisibility(View.INVISIBLE);
        // The end screen is shown in every case, record or not.
        endScreen.setVisibility(View.VISIBLE);
        readyScreen.setVisibility(View.INVISIBLE);
    }

    /**
     * Places the second-list number for cell indexArray at row i, column j, with the same tap
     * handling as the other boxes, and grows it in from zero size.
     */
    void addMoreBox(int i, int j, int indexArray) {
        Log.d("array two - ", String.format("%d", indexArray));

        final Button number = new Button(getActivity(), null, R.style.flat_button);
        Random r = new Random();
        number.setBackgroundColor(colorList[r.nextInt(colorList.length)]);
        number.setTag(R.id.i_tag, i);
        number.setTag(R.id.j_tag, j);
        // This tag holds the number itself, not a cell index. It is never read back as an index: a
        // correct tap on one of 26..50 leaves the counter above 25, where no refill is posted.
        number.setTag(R.id.button_sequence, numberArrayTwo.get(indexArray));

        number.setText(String.format("%d", numberArrayTwo.get(indexArray)));

        number.setTextColor(Color.WHITE);
        number.setGravity(Gravity.CENTER);
        number.setTextSize(24);

        number.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d("touch", "ACTION_DOWN");
                    v.animate().setDuration(100).scaleX(0.9f).scaleY(0.9f);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Button bv = (Button) v;
                    if (gameSequenceCounter + 1 == Integer.parseInt(bv.getText().toString())) {
                        clickCorrectSound = MediaPlayer.create(getActivity(), R.raw.click_correctly);
                        clickCorrectSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        clickCorrectSound.start();
                        v.animate().setDuration(400).scaleX(1.3f).scaleY(1.3f).alpha(0);

                        Log.d("touch", "ACTION_UP");

                        // Check if it is the end sequence
                        if (gameSequenceCounter == 49) {
                            gameEnd();
                        } else {
                            ++gameSequenceCounter;
                            if (gameSequenceCounter <= 25) {
                                final int btTagI = (int) bv.getTag(R.id.i_tag);
                                final int btTagJ = (int) bv.getTag(R.id.j_tag);
                                final int buttonSequence = (int) bv.getTag(R.id.button_sequence);
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        addMoreBox(btTagI, btTagJ, buttonSequence);
                                    }
                                }, 400);
                            }
                        }
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                gameBoard.removeView(v);
                            }
                        }, 400);
                    } else {
                        clickWrongSound = MediaPlayer.create(getActivity(), R.raw.wrong);
                        clickWrongSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        clickWrongSound.start();
                        v.animate().setDuration(300).scaleX(1.0F).scaleY(1.0F);
                    }
                    return true;
                }

                return false;
            }
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                boxWidth,
                boxWidth
        );
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

        Log.d("leftMargin", (spaceWidth * (j + 1) + boxWidth * j) + "");
        Log.d("topMargin", (spaceWidth * (i + 1) + boxWidth * i) + "");
        params.leftMargin = spaceWidth * (j + 1) + boxWidth * j;
        params.topMargin = spaceWidth * (i + 1) + boxWidth * i;
        gameBoard.addView(number, params);

        // The box starts at zero scale. The 1 ms post lets that take effect before the 400 ms
        // grow-in begins, which matches the fade of the box it replaces.
        number.animate().scaleX(0).scaleY(0).setDuration(0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                number.animate().scaleX(1).scaleY(1).setDuration(400);
            }
        }, 1);
    }

    /**
     * Shows the ad only if it has finished loading by the end of the round; otherwise nothing is
     * shown.
     */
    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * Shuffles the list in place with Collections.shuffle, twice. The result is a random order of
     * the same values.
     */
    void shuffleArray(ArrayList<Integer> inputArray){
        Collections.shuffle(inputArray);
        Collections.shuffle(inputArray);
    }
}
