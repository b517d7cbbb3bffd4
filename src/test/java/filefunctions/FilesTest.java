/*
 * Robolectric tests of the file bridges: saving and loading as Base64 and as text, listing,
 * deleting, copying from a download, playing sounds and previewing documents. Names under
 * persistent resolve in external storage, and names under sounds resolve in the private
 * internalAssets folder. The helpers write fixtures there, stand in for DownloadManager, and
 * record page loads or created media players. Answers are checked as javascript urls of the form
 * cb(id, status, ...). A large Base64 payload comes back as status 3 and is then fetched by id.
 * Names that climb out of their folder with .. must change nothing.
 */
package filefunctions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garsavio.dk.microbizzv2.AppTest;
import garsavio.dk.microbizzv2.WebViewActivity;
import vallania.Sound.PlaySound;

public class FilesTest extends AppTest {
    /**
     * Every player created during the test, in creation order. play compares the list size before
     * and after to find the new one.
     */
    private final java.util.List<ShadowMediaPlayer> players = new ArrayList<>();

    private static File ext(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    private static File sound(String name) {
        return new File(app().getDir("internalAssets", Context.MODE_PRIVATE), "sounds/" + name);
    }

    private static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        // mkdirs runs first so that a fixture in a new folder can be written.
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Every url loaded into the page from now on (List loads a console.log after its answer). */
    private static java.util.List<String> loads() {
        java.util.List<String> urls = new ArrayList<>();
        shadowOf(WebViewActivity.webView).performSuccessfulPageLoadClientCallbacks();
        // Urls are recorded by onPageStarted of a client set here, so loads made before this call
        // are not in the list.
        WebViewActivity.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                urls.add(url);
            }
        });
        return urls;
    }

    /** Plays DownloadManager's part: writes the last queued request's file where it says, then reports it complete. */
    private static void download(String content) throws Exception {
        DownloadManager manager = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The newest request is taken as count minus one; after two queued requests, for example,
        // the file goes where request 1 points.
        long id = shadowOf(manager).getRequestCount() - 1;
        Files.write(new File(shadowOf(shadowOf(manager).getRequest(id)).getDestination().getPath()).toPath(), content.getBytes());
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    /** The player that playSound started, or null if it made none. */
    private ShadowMediaPlayer play(PlaySound sound, String name) {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every source reports a 100 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        int before = players.size();
        sound.playSound(name);
        return players.size() > before ? players.get(before) : null;
    }

    @Test
    public void base64FileComesBackAsSavedAndALargeOneThroughTheMap() throws Exception {
        start();
        FileSaving saving = bridge("FileSaving");
        FileLoading loading = bridge("FileLoading");
        byte[] small = new byte[300]; // a few hundred bytes: more than one line of Base64.DEFAULT
        // The bytes 1 and FF among zeros check that non-text bytes survive the round trip.
        small[1] = 1;
        small[2] = (byte) 0xFF;
        saving.saveFileBase64(Base64.encodeToString(small, Base64.DEFAULT), "persistent/s.bin");
        assertArrayEquals(small, Files.readAllBytes(ext("persistent/s.bin").toPath()));
        loading.loadFileBase64("persistent/s.bin", "cb", 1);
        // The character class has no newline, so the inline answer must hold the 400 Base64
        // characters without the line breaks that DEFAULT encoding puts after each 76.
        Matcher answer = Pattern.compile("javascript:cb\\(1,0,\"true\",\"([A-Za-z0-9+/=]*)\",\"base64String\"\\)").matcher(js());
        assertTrue(answer.matches());
        assertArrayEquals(small, Base64.decode(answer.group(1), Base64.DEFAULT));

        byte[] big = new byte[3000];
        Arrays.fill(big, (byte) 7);
        saving.saveFileBase64(Base64.encodeToString(big, Base64.DEFAULT), "big.bin");
        loading.loadFileBase64("big.bin", "cb", 2);
        // 3000 bytes get status 3 and no inline data. mappedBase64(2) then returns an object with
        // success, msg and data.
        assertEquals("javascript:cb(2,3)", js());
        JSONObject mapped = new JSONObject(loading.mappedBase64(2));
        assertEquals("true", mapped.getString("success"));
        assertEquals("base64String", mapped.getString("msg"));
        assertArrayEquals(big, Base64.decode(mapped.getString("data"), Base64.DEFAULT));
        // A missing file still gets status 0, with success "false" and empty data.
        loading.loadFileBase64("persistent/none.bin", "cb", 13);
        assertEquals("javascript:cb(13,0,\"false\",\"\",\"base64String\")", js());
    }

    @Test
    public void textFileComesBackAsAJavaScriptString() {
        start();
        ((FileSaving) bridge("FileSaving")).saveFileString("say \"hi\"\nbye", "persistent/a.txt");
        ((FileLoading) bridge("FileLoading")).loadFileString("persistent/a.txt", "cb", 3);
        // Quotes and the newline are escaped as in a JavaScript string, so the text arrives as
        // "say \"hi\"\nbye".
        assertEquals("javascript:cb(3,0,\"true\",\"say \\\"hi\\\"\\nbye\")", js());
    }

    @Test
    public void listNamesTheFilesAndDeleteRemovesThem() throws Exception {
        start();
        write(ext("persistent/one.txt"), "1");
        write(ext("persistent/two.txt"), "2");
        ext("persistent/folder").mkdirs();
        write(sound("beep.mp3"), "b");
        List list = bridge("List");
        java.util.List<String> loads = loads();
        // The two calls answer in order. The first answer is at index 0, its follow-up load at 1,
        // and the second answer at 2.
        list.list("/persistent", "cb", 4);
        list.list("/sounds", "cb", 5);
        idle();
        assertTrue(loads.get(0).startsWith("javascript:cb(4,0,["));
        // The array is cut out between the prefix and the final parenthesis. It is compared as a
        // set because file order is not fixed, and the folder entry must not be listed.
        JSONArray names = new JSONArray(loads.get(0).substring("javascript:cb(4,0,".length(), loads.get(0).length() - 1));
        assertEquals(new HashSet<>(Arrays.asList("one.txt", "two.txt")), new HashSet<>(Arrays.asList(names.getString(0), names.getString(1))));
        assertEquals(2, names.length());
        assertEquals("javascript:cb(5,0,[\"beep.mp3\"])", loads.get(2));

        Delete delete = bridge("Delete");
        delete.delete("persistent/one.txt", "cb", 6);
        assertEquals("javascript:cb(6,0,\"success\")", js());
        delete.delete("sounds/beep.mp3", "cb", 7);
        assertEquals("javascript:cb(7,0,\"success\")", js());
        assertFalse(ext("persistent/one.txt").exists());
        assertFalse(sound("beep.mp3").exists());
    }

    @Test
    public void namesThatLeaveTheirFolderAreRefused() throws Exception {
        start();
        File secret = write(ext("secret.txt"), "secret");
        // secret.txt sits just above persistent and victim.txt just above internalAssets, the
        // places the .. names point to.
        File outside = write(new File(app().getDir("internalAssets", Context.MODE_PRIVATE).getParentFile(), "victim.txt"), "v");
        sound("").mkdirs();
        FileSaving saving = bridge("FileSaving");
        saving.saveFileString("x", "persistent/../escaped.txt");
        saving.saveFileBase64("eA==", "persistent/../escaped64.txt");
        assertFalse(ext("escaped.txt").exists());
        assertFalse(ext("escaped64.txt").exists());
        ((FileLoading) bridge("FileLoading")).loadFileString("persistent/../secret.txt", "cb", 8);
        assertEquals("javascript:cb(8,0,\"false\",\"\")", js());
        java.util.List<String> loads = loads();
        ((List) bridge("List")).list("/sounds/../..", "cb", 9);
        idle();
        // A listing that leaves its folder answers an empty array with status 0.
        assertEquals("javascript:cb(9,0,[])", loads.get(0));
        ((Delete) bridge("Delete")).delete("sounds/../../victim.txt", "cb", 10);
        idle();
        assertTrue(outside.exists());
        assertEquals("secret", read(secret));
    }

    @Test
    public void copiedSoundPlaysFromInternalSoundsAndADocumentLandsInPersistent() throws Exception {
        start();
        CopyTo copy = bridge("CopyTo");
        // The url is never fetched. download writes the file the request names and reports it
        // complete.
        copy.copyTo("http://127.0.0.1/files/beep.mp3", "sounds/beep.mp3", "cb", 11);
        download("BEEP");
        assertEquals("javascript:cb(11,0,\"true\")", js());
        assertEquals("BEEP", read(sound("beep.mp3")));
        ShadowMediaPlayer player = play(bridge("PlaySound"), "sounds/beep.mp3");
        assertEquals(DataSource.toDataSource(sound("beep.mp3").getPath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        copy.copyTo("http://127.0.0.1/files/doc.pdf", "persistent/doc.pdf", "cb", 12);
        java.util.List<String> loads = loads();
        download("%PDF");
        // Recording starts after the second copy, so the single load seen must be the answer for
        // id 12.
        assertEquals(Arrays.asList("javascript:cb(12,0,\"true\")"), loads); // the first copy is not answered again
        assertEquals("%PDF", read(ext("persistent/doc.pdf")));
    }

    @Test
    public void soundPlaysFromInternalSoundsElsePersistentAndNeverFromOutside() throws Exception {
        start();
        write(sound("both.mp3"), "i");
        write(ext("persistent/both.mp3"), "e");
        write(ext("persistent/ext.mp3"), "e");
        PlaySound sound = bridge("PlaySound");
        // A name that leaves both roots creates no player at all.
        assertNull(play(sound, "../../x.mp3"));
        // Preparing persistent/gone.mp3 is made to throw, and playSound must end without passing
        // that exception on to the test.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ext("persistent/gone.mp3").getPath()), new IOException("no such file"));
        play(sound, "gone.mp3"); // fails, as Android's player does for a missing file
        // both.mp3 exists under both roots, and the internal sounds copy is the one played.
        assertEquals(DataSource.toDataSource(sound("both.mp3").getPath()), play(sound, "sounds/both.mp3").getDataSource());
        // One second of main-looper time passes, well beyond the 100 ms length of the previous
        // sound, before the next one plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // ext.mp3 exists only under persistent, so the bare name is found there.
        ShadowMediaPlayer player = play(sound, "ext.mp3");
        assertEquals(DataSource.toDataSource(ext("persistent/ext.mp3").getPath()), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }

    @Test
    public void previewOpensTheDocumentThroughTheProviderOrSaysNoViewerFound() throws Exception {
        WebViewActivity activity = start();
        write(ext("persistent/doc.pdf"), "%PDF");
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        PreviewDocument preview = bridge("PreviewDocument");
        preview.previewDocument("persistent/doc.pdf");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The document is handed out as a content URI of the app's provider with read permission
        // granted, not as a file path.
        assertEquals("content://garsavio.dk.microbizzv2.provider/persistent/doc.pdf", view.getData().toString());
        assertEquals("application/pdf", view.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());

        // With the check on, starting an activity that nothing handles fails, and the bridge
        // answers with a toast. finally switches the check off again for later tests.
        shadowOf(app()).checkActivities(true);
        try {
            preview.previewDocument("persistent/doc.pdf");
            assertEquals("Kunne ikke finde en app til at vise filen", ShadowToast.getTextOfLatestToast());
        } finally {
            shadowOf(app()).checkActivities(false);
        }
    }
}
