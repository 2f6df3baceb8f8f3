package com.games.basegameutils;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play Games sign-in helper: no account service is here. A sign-in the player
 * starts succeeds at once and tells the listener; signOut ends it.
 */
public class GameHelper {

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GameHelperListener mListener;
    private final GoogleApiClient mClient = new GoogleApiClient();
    private boolean mSignedIn = false;
    private int mMaxAutoSignInAttempts = 3;

    public GameHelper(GameHelperListener listener) {
        mListener = listener;
    }

    public void setMaxAutoSignInAttempts(int max) {
        mMaxAutoSignInAttempts = max;
    }

    public GoogleApiClient getApiClient() {
        return mClient;
    }

    public boolean isSignedIn() {
        return mSignedIn;
    }

    /** Without automatic attempts, starting does not sign in. */
    public void onStart(Activity activity) {
        if (mMaxAutoSignInAttempts > 0) {
            signIn();
        }
    }

    public void onStop() {
    }

    public void reconnectClient() {
        signIn();
    }

    public void beginUserInitiatedSignIn() {
        signIn();
    }

    public void signOut() {
        mSignedIn = false;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
    }

    private void signIn() {
        mSignedIn = true;
        mListener.onSignInSucceeded();
    }
}
