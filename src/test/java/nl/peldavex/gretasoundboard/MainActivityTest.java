/*
 * Robolectric tests launch MainActivity and reach its RecyclerView, then check the row labels,
 * that tapping plays a sound with progress and releases the previous player, that the send action
 * shares a copied file, that the sound can be set for three kinds, and that a failed write shows
 * an error. Menu actions go through choose, which long-presses a row and fires a popup item; setAs
 * adds a pick from the dialog. Grants and Media take the system's place and record what the app
 * hands over.
 */
package nl.peldavex.gretasoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Drives MainActivity as Robolectric, standing in for Android, launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The activity sets the RecyclerView directly as its content, so it is child 0.
        list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Lets layout and binding run, so rows exist before any test counts them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsEachSoundBelowTheActionBar() {
        assertTrue(activity.findViewById(android.R.id.content).getTop() >= activity.getActionBar().getHeight());
        assertEquals(2, list.getChildCount());
        assertEquals("How dare you", ((TextView) list.getChildAt(0).findViewById(R.id.item_desc)).getText());
        assertEquals("Blah blah blah", ((TextView) list.getChildAt(1).findViewById(R.id.item_desc)).getText());
    }

    @Test
    public void tapPlaysTheSoundWithProgressAndDestroyReleasesIt() throws Exception {
        // Every player reports 1000 ms duration and no preparation delay, which makes the progress
        // percentages below predictable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        // Each new player overwrites slot 0, so played[0] is always the latest one created.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        View item = list.getChildAt(1);
        ProgressBar progress = item.findViewById(R.id.progressBarSound);
        // Baseline thread count, used later to check that any thread started by playback has
        // exited.
        int threads = Thread.activeCount();
        list.getChildAt(0).performClick();
        // Keep the first player before the second tap replaces it.
        ShadowMediaPlayer replaced = played[0];

        item.performClick();
        assertEquals("the replaced player is released", ShadowMediaPlayer.State.END, replaced.getState());
        assertEquals(R.raw.blah_blah_blah, played[0].getSourceResId());
        // 500 of 1000 ms elapsed, so the expected progress is 500 / 1000 × 100 = 50.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // The bar is updated off the main thread, so poll up to 50 × 20 ms for the first update.
        for (int i = 0; i < 50 && progress.getProgress() == 0; i++) Thread.sleep(20);
        assertEquals(50, progress.getProgress());

        // 500 + 600 ms passes the 1000 ms end, and completion resets the bar to 0.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(0, progress.getProgress());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, played[0].getState());
        // Gives the observer thread up to one second to finish after destroy.
        for (int i = 0; i < 50 && Thread.activeCount() > threads; i++) Thread.sleep(20);
        assertEquals("the progress observer stops", threads, Thread.activeCount());
    }

    @Test
    @Config(shadows = Grants.class)
    public void sendSharesTheCopiedSoundThroughTheFileProvider() throws Exception {
        // A fake activity accepting ACTION_SEND with audio/mp3 gives the chooser a target, so the
        // grant has a package to go to.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("audio/mp3");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        choose(0, R.id.action_send);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority shows the uri is served by the app's FileProvider rather than being a
        // plain file path.
        assertEquals("nl.peldavex.gretasoundboard.fileprovider", stream.getAuthority());
        try (InputStream shared = activity.getContentResolver().openInputStream(stream)) {
            // Reading through the uri must yield the raw resource byte for byte, proving the copy
            // is complete.
            assertArrayEquals(raw(R.raw.how_dare_you), shared.readAllBytes());
        }
        assertEquals("the share target may read the sound", List.of("org.example.mail"), Grants.packages);
    }

    @Test
    public void setsTheSoundAsEachKind() throws Exception {
        // Indexed in dialog item order: 0 ringtone, 1 notification, 2 alarm.
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int which = 0; which < 3; which++) {
            // A fresh provider each pass, so values and file hold only this pass's insert.
            Media media = Robolectric.setupContentProvider(Media.class, "media");
            setAs(which);
            // For which 0 this is "Ringtones/GretaSoundboard".
            assertEquals(folders[which] + "/GretaSoundboard", media.values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("blah_blah_blah.mp3", media.values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertArrayEquals(raw(R.raw.blah_blah_blah), Files.readAllBytes(media.file.toPath()));
            assertEquals(activity.getString(R.string.new_ringtone_set), ShadowToast.getTextOfLatestToast());
            // After success the app opens the sound settings screen.
            assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void aFailedWriteShowsTheError() {
        // A null file makes openFile throw FileNotFoundException, so the app's write of the bytes
        // fails.
        Robolectric.setupContentProvider(Media.class, "media").file = null;
        setAs(2);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_setting)));
    }

    private void choose(int position, int action) {
        // A long press opens the row's PopupMenu; its listener is then invoked directly with the
        // chosen item.
        list.getChildAt(position).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
    }

    private void setAs(int which) {
        // Always row 1, blah_blah_blah, so every set-as test checks that sound.
        choose(1, R.id.action_ringtone);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // Runs whatever the choice posted to the main looper, such as the toast and the settings
        // start, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Expected bytes, read straight from resources for comparison.
     */
    private byte[] raw(int id) throws Exception {
        try (InputStream in = activity.getResources().openRawResource(id)) {
            return in.readAllBytes();
        }
    }

    /** Android's activity manager, the host's part: keeps which packages are granted a uri. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class Grants extends ShadowContextImpl {
        /**
         * Static so the test can read it without looking up the shadow instance; it keeps call
         * order and duplicates.
         */
        static final List<String> packages = new ArrayList<>();

        @Implementation
        protected void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            // Only records the package; no permission is actually granted.
            packages.add(toPackage);
        }
    }

    /** Android's media provider, the host's part: keeps what is inserted and takes its bytes in a file. */
    public static class Media extends ContentProvider {
        /**
         * Last inserted values, replaced on each insert.
         */
        ContentValues values;
        /**
         * Where bytes written through openFile land; null makes openFile fail.
         */
        File file;

        @Override
        public boolean onCreate() {
            try {
                // Each provider instance gets its own temporary file, removed when the JVM exits.
                file = File.createTempFile("media", ".mp3");
                file.deleteOnExit();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            this.values = values;
            // Row id 1 is appended; openFile ignores the uri and always uses file.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (file == null) throw new FileNotFoundException(uri.toString());
            // The mode string the app passes, for example "w", is converted to
            // ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries, type lookups, deletes and updates are not exercised, so they return null or
            // 0.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
