package com.daldalix.fiftynumbers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

/**
 * The launcher. Shows the menu first and swaps it for a game on play and back on quit, listening
 * to both screens. The leaderboard is Google Play Games', reached through a client that is
 * connected while the activity is started.
 */
public class MainActivity extends FragmentActivity
        implements MenuFragment.Listener, GameFragment.Listener {

    static final int REQUEST_LEADERBOARD = 1;

    GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Games.API)
                .build();

        // After a restart the fragment manager brings back the screen that was shown.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new MenuFragment())
                    .commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Every menu and game screen, new or restored, gets this activity as its listener.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof MenuFragment) {
            ((MenuFragment) fragment).setListener(this);
        } else if (fragment instanceof GameFragment) {
            ((GameFragment) fragment).setListener(this);
        }
    }

    @Override
    public void onTouchPlay() {
        // The banner stays while the game is on; GameFragment.onDestroy removes it.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new GameFragment())
                .add(R.id.adFragment, new AdFragment())
                .commit();
    }

    @Override
    public void onQuit() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new MenuFragment())
                .commit();
    }

    @Override
    public void onTouchLeaderboard() {
        if (mGoogleApiClient.isConnected()) {
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient,
                    getString(R.string.leaderboard_id)), REQUEST_LEADERBOARD);
        } else {
            // Signs in; the leaderboard opens on the next touch.
            mGoogleApiClient.connect();
        }
    }

    /**
     * The leaderboard counts milliseconds, and cur_milisec counts 10 ms ticks.
     */
    @Override
    public void onNewBestTime(int cur_min, int cur_sec, int cur_milisec) {
        if (mGoogleApiClient.isConnected()) {
            Games.Leaderboards.submitScore(mGoogleApiClient, getString(R.string.leaderboard_id),
                    ((cur_min * 60) + cur_sec) * 1000 + cur_milisec * 10);
        }
    }

    /**
     * Banner ad at the foot of the screen while a game is on.
     */
    public static class AdFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            AdView adView = new AdView(getActivity());
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.loadAd(new AdRequest.Builder()
                    .addTestDevice(getString(R.string.test_device_id))
                    .build());
            return adView;
        }
    }
}
