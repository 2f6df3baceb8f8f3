package com.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Play Games base activity: an Activity that owns a GameHelper and reports
 * sign-in to its subclass.
 */
public abstract class BaseGameActivity extends Activity implements GameHelper.GameHelperListener {

    /**
     * No lifecycle method forwards to this helper, unlike the Play Games sample's base activity,
     * so starting the activity never signs in.
     */
    private GameHelper mHelper;

    public GameHelper getGameHelper() {
        if (mHelper == null) {
            mHelper = new GameHelper(this);
        }
        return mHelper;
    }

    protected GoogleApiClient getApiClient() {
        return getGameHelper().getApiClient();
    }

    protected boolean isSignedIn() {
        return getGameHelper().isSignedIn();
    }

    protected void beginUserInitiatedSignIn() {
        getGameHelper().beginUserInitiatedSignIn();
    }

    protected void signOut() {
        getGameHelper().signOut();
    }

    protected void showAlert(String message) {
        new AlertDialog.Builder(this).setMessage(message).setNeutralButton(android.R.string.ok, null).create().show();
    }
}
