/*
 * Starts the share activity from the current Unity activity, passing the post text, image path,
 * Unity callback target and FileProvider authority as string extras that TwitterActivity reads
 * back under the same keys.
 */
package t7s.twitter;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class Twitter {

    private static final String TwitterActivityClassName =
            "t7s.twitter.TwitterActivity";

    public static void LaunchTwitterActivity(String text,
                                             String textureUrl,
                                             String gameObjectName,
                                             String callbackMethodName,
                                             String successIdentifier,
                                             String providerId) {
        Intent intent = new Intent();
        Activity activity = UnityPlayer.currentActivity;

        intent.setAction(Intent.ACTION_MAIN);
        // Naming the class by string requires that activity to be declared in the app's manifest
        // under exactly this name.
        intent.setClassName(activity, TwitterActivityClassName);
        intent.putExtra("KEY_TEXT", text);
        intent.putExtra("KEY_TEXTURE_URL", textureUrl);
        intent.putExtra("KEY_GAME_OBJECT_NAME", gameObjectName);
        intent.putExtra("KEY_CALLBACK_METHOD_NAME", callbackMethodName);
        intent.putExtra("KEY_SUCCESS_IDENTIFIER", successIdentifier);
        intent.putExtra("KEY_PROVIDER_ID", providerId);
        activity.startActivity(intent);
    }
}
