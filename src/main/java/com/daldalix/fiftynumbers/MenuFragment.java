/*
 * Main menu screen that shows the saved best time and passes Play and Leaderboard presses to a
 * host-supplied Listener. onCreateView inflates the layout, onActivityCreated looks up the views
 * and wires the button handlers, and onResume reloads the best time from shared preferences each
 * time the fragment returns to the foreground. setListener must be called before either button is
 * pressed, because both handlers call mListener directly.
 */
package com.daldalix.fiftynumbers;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class MenuFragment extends Fragment {

  /**
   * Assigned in onActivityCreated, which the fragment lifecycle runs before onResume writes to it.
   */
  TextView bestTime;
  /**
   * Overwritten on every press; each player releases itself on completion rather than through this
   * field.
   */
  MediaPlayer coolDownSound;

  /**
   * Callbacks the host implements to react to the two menu buttons.
   */
  public interface Listener {
    public void onTouchPlay();
    public void onTouchLeaderboard();
  }

  Listener mListener = null;

  public void setListener(Listener l) {
    mListener = l;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    bestTime = (TextView) getView().findViewById(R.id.main_best_time);
    Log.d("50Number", "onCreate");
    Button button = (Button) getView().findViewById(R.id.playButton);
    // A raw touch listener, rather than a click listener, so the button can shrink on press and
    // spring back on release.
    button.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        boolean motionHandled = false;
        Log.d("50Number", "" + event.getAction());
        if(event.getAction() == MotionEvent.ACTION_DOWN){
          Log.d("50Number", "onTouch");

          v.animate().setDuration(100).scaleX(0.95f).scaleY(0.9f);
          // Consume the press so the matching ACTION_UP is delivered
          motionHandled = true;
        }
        else if(event.getAction() == MotionEvent.ACTION_UP){
          Log.d("50Number", "click");
          // A fresh player per release lets overlapping presses each play the sound in full.
          coolDownSound = MediaPlayer.create(getActivity(), R.raw.cool_down);
          coolDownSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
              mp.release();
            }
          });
          coolDownSound.start();
          // Restores the scale set on ACTION_DOWN, over a slower 300 ms.
          v.animate().setDuration(300).scaleX(1f).scaleY(1f);
          //Hand over to listener
          mListener.onTouchPlay();
        }

        // True only for ACTION_DOWN; ACTION_UP and any other action return false.
        return motionHandled;
      }
    });
    Button leaderboardButton = (Button) getView().findViewById(R.id.main_leaderboard_button);
    // A plain click listener: this button plays the sound but has no press animation.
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
    super.onActivityCreated(savedInstanceState);
  }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
          Log.d("50Number", "onCreateView");
          return inflater.inflate(R.layout.activity_main, container, false);
        }

    @Override
    public void onResume() {
      SharedPreferences sharedPref = getActivity().
              getSharedPreferences(this.getString(R.string.share_preferences),
              Context.MODE_PRIVATE);
      // Used for any missing key, so "no record" appears for a fresh install only if default_time
      // is zero.
      int defaultValue = this.getResources().getInteger(R.integer.default_time);
      int bestTimeMinuteInt = sharedPref.getInt(this.getString(R.string.saved_best_time_min), defaultValue);
      int bestTimeSecondInt = sharedPref.getInt(this.getString(R.string.saved_best_time_sec), defaultValue);
      int bestTimeMiliSecondInt = sharedPref.getInt(this.getString(R.string.saved_best_time_milisec), defaultValue);
      // A stored 0, 0, 0 means no game has been recorded.
      if(bestTimeMinuteInt == 0 && bestTimeSecondInt == 0 && bestTimeMiliSecondInt == 0){
        bestTime.setText(this.getString(R.string.no_record));
      } else {
        // Stored values 1, 5 and 230 display as "1 m : 5 s : 230 ms".
        bestTime.setText(String.format("%d m : %d s : %d ms", bestTimeMinuteInt, bestTimeSecondInt, bestTimeMiliSecondInt));
      }

      Log.d("50Number", "onStart");
      super.onResume();
    }


}
