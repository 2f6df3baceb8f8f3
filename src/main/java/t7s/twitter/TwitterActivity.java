/*
 * Opens the system share chooser for text and an optional PNG file, then reports the outcome to a
 * Unity object. onCreate reads the extras set by Twitter.LaunchTwitterActivity, keeps the callback
 * target in fields and starts the chooser. onActivityResult sends either a cancel message or the
 * success identifier and closes the activity.
 */
package t7s.twitter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import android.support.v4.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class TwitterActivity extends Activity {

    /**
     * Kept in fields because the result arrives in a later callback, after tweet has returned.
     */
    private String gameObjectName;

    private String callbackMethodName;

    private String successIdentifier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tweet(savedInstanceState);
    }

    private void tweet(Bundle savedInstanceState) {
        Intent intent = getIntent();
        String text = intent.getStringExtra("KEY_TEXT");
        String textureUrl = intent.getStringExtra("KEY_TEXTURE_URL");
        gameObjectName = intent.getStringExtra("KEY_GAME_OBJECT_NAME");
        callbackMethodName = intent.getStringExtra("KEY_CALLBACK_METHOD_NAME");
        successIdentifier = intent.getStringExtra("KEY_SUCCESS_IDENTIFIER");
        String providerId = intent.getStringExtra("KEY_PROVIDER_ID");

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        // An empty textureUrl means text only; text and textureUrl must both be non-null, since
        // length() is called on them.
        String type = (textureUrl.length() > 0) ? "image/png" : "text/plain";
        sendIntent.setType(type);

        if (text.length() > 0) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (textureUrl.length() > 0) {
            // FileProvider turns the path into a content URI under the providerId authority, which
            // must match a provider the app declares and must cover the file's directory, or
            // getUriForFile throws IllegalArgumentException.
            sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, providerId, new File(textureUrl)));
            // Lets the receiving app read the content URI without holding storage permission
            // itself.
            sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        Intent chooser = Intent.createChooser(sendIntent, "");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, sendIntent);
        // A recreated activity keeps waiting for the chooser it already showed.
        if (savedInstanceState == null) {
            startActivityForResult(chooser, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any resultCode other than RESULT_CANCELED counts as success.
        if (resultCode == RESULT_CANCELED) {
            String message = "Didn't tweet. requestCode: " + String.valueOf(requestCode)
                    + ", resultCode: " + String.valueOf(resultCode);
            UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName, message);
        }
        else {
            UnityPlayer.UnitySendMessage(gameObjectName, callbackMethodName, successIdentifier);
        }

        // Closing after either branch returns the user to the Unity activity.
        finish();
    }
}
