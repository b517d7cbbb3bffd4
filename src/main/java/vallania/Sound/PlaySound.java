/*
 * Plays a sound named by page JavaScript, looking first in the app's private internalAssets/sounds
 * directory and then in a persistent folder on external storage. The single MediaPlayer field
 * doubles as a busy marker. A player is created only when none exists, and the completion listener
 * releases it and sets the field back to null so the next call can play.
 */
package vallania.Sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.xwalk.core.JavascriptInterface;

public class PlaySound {
    Context context;
    private MediaPlayer mp;

    public PlaySound(Context _context) {
        context = _context;
    }

    @JavascriptInterface
    public void playSound(String path) {
        Log.d("Playsound med path = ", "" + path);
        // Every "sounds/" in the name is removed so it resolves relative to the sound folders,
        // e.g. "sounds/beep.mp3" becomes "beep.mp3".
        if (path.contains("sounds/"))
        {
            path = path.replace("sounds/", "");
        }
        try {
            File internalSoundsDir = new File(context.getDir("internalAssets", Context.MODE_PRIVATE), "sounds");
            File externalSoundsDir = new File(Environment.getExternalStorageDirectory(), "persistent");
            // Both checks must pass: the name has to resolve inside the internal sounds directory
            // and inside the external persistent directory. A name whose "../" leaves either one
            // is logged and nothing plays.
            if (!isInside(internalSoundsDir, new File(internalSoundsDir, path))
                    || !isInside(externalSoundsDir, new File(externalSoundsDir, path))) {
                Log.d("playSound", "Path outside sound folders: " + path);
                return;
            }
            //first try to get from internalAssets
            Uri newPath = Uri.parse(context.getDir("internalAssets", Context.MODE_PRIVATE) + "/sounds/" + path);
            // The Uri holds a plain file path, so File can test it directly; if it is missing, the
            // external path is used without an existence check.
            if (!new File(newPath.toString()).exists())
            {
                //it was not in internalAssets, try externalAssets
                newPath =  Uri.parse(Environment.getExternalStorageDirectory().toString() + "/persistent/" + path);
            }
            Log.d("playSound", "New path = " + newPath);
            // While an earlier sound is still playing, mp is non-null and this call plays nothing.
            if (mp == null) {
                mp = new MediaPlayer();
                mp.setAudioStreamType(AudioManager.STREAM_RING);
                mp.setDataSource(context, newPath);
                mp.prepare();
                mp.start();
            }
        } catch (Exception e) {
            Log.d("playSound Exception = ", "" + e.getMessage());
            // A player that could not play is released, so a later call can play
            if (mp != null) {
                mp.release();
                mp = null;
            }
            return;
        }

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer mediaplayer)
            {
                // On completion the player is stopped and released, and mp is cleared so a later
                // playSound builds a fresh player.
                mediaplayer.stop();
                if (mediaplayer != null) {
                    Log.d("playSound", "release()");
                    mediaplayer.release();
                    Log.d("playSound", "mp sat = null");
                    mp = null;
                }
            }
        });


    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the trailing separator
     * stops a sibling such as "sounds2" from matching base "sounds".
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

}
