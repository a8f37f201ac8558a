package nl.peldavex.gretasoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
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
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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
        list = (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsEachSound() {
        assertEquals(2, list.getChildCount());
        assertEquals("How dare you", ((TextView) list.getChildAt(0).findViewById(R.id.item_desc)).getText());
        assertEquals("Blah blah blah", ((TextView) list.getChildAt(1).findViewById(R.id.item_desc)).getText());
    }

    @Test
    public void tapPlaysTheSoundWithProgressAndDestroyReleasesIt() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);
        View item = list.getChildAt(1);
        ProgressBar progress = item.findViewById(R.id.progressBarSound);

        item.performClick();
        assertEquals(R.raw.blah_blah_blah, played[0].getSourceResId());
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        for (int i = 0; i < 50 && progress.getProgress() == 0; i++) Thread.sleep(20);
        assertEquals(50, progress.getProgress());

        ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(0, progress.getProgress());
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, played[0].getState());
    }
}
