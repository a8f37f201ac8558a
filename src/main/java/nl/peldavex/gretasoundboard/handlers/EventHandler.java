/*
 * Plays bundled sounds one at a time and offers per-item actions: sharing a sound, or installing
 * it as a ringtone, notification or alarm tone. Playback state lives in static fields shared by
 * every row. StartPlayer stops the previous progress thread and releases the previous player
 * before creating a new one. A MediaObserver thread then polls the player to move the tapped row's
 * bar until it is stopped. PopupManager copies the raw resource to a file in the app's external
 * music folder, then either shares it through a content URI or hands it to changeSystemAudio,
 * which registers it with MediaStore in a way that depends on the Android version.
 */
package nl.peldavex.gretasoundboard.handlers;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.peldavex.gretasoundboard.R;
import nl.peldavex.gretasoundboard.objects.SoundObject;

public class EventHandler {
    /**
     * The single active player; StartPlayer replaces it on each tap, and ReleasePlayer sets it to
     * null.
     */
    private static MediaPlayer mediaPlayer;
    private static MediaObserver observer;
    /**
     * Set to false when a sound starts and to true by the completion listener. While it is true,
     * the observer thread skips its progress updates but keeps looping until stopped.
     */
    private static boolean complete;
    /**
     * Bar of the most recently tapped row. The completion listener and the observer read this
     * field when they run, not a captured value, so they act on whichever bar was set last.
     */
    private static ProgressBar progressBar;
    private static final String TAG = "EventHandler";

    public static void StartPlayer(View v, ProgressBar progressBar, Integer itemID) {
        try {
            if (itemID != null) {
                complete = false;
                EventHandler.progressBar = progressBar;
                // The old thread is told to stop before its player is released, so it exits at its
                // next loop check instead of polling a released player.
                if (observer != null) observer.stop();
                if (mediaPlayer != null) mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(v.getContext(), itemID);
                // Must be built after create: the observer copies EventHandler.mediaPlayer in its
                // field initializer, so building it earlier would tie it to the old or null
                // player.
                observer = new MediaObserver();
                mediaPlayer.start();
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        complete = true;
                        EventHandler.progressBar.setProgress(0);
                    }
                });
                new Thread(observer).start();
            }
        } catch (Exception e) {
            // If MediaPlayer.create fails, it returns null and the start call throws. The error is
            // only logged, and no observer thread is started.
            Log.e(TAG, "StartPlayer: " + e.getMessage());
        }
    }

    public static void ReleasePlayer() {
        if (observer != null) observer.stop();
        // Nulling the field makes a later StartPlayer skip the release call for this player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public static void PopupManager(final View v, final SoundObject soundObject, final Context context) {
        PopupMenu p = new PopupMenu(v.getContext(), v);
        p.getMenuInflater().inflate(R.menu.item_actions_menu, p.getMenu());
        p.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Send and ringtone fall through to one shared step that copies the sound to a
                // file. Other menu IDs do nothing but still return true.
                switch (menuItem.getItemId()) {
                    case R.id.action_send:
                    case R.id.action_ringtone:
                        // Each run of whitespace becomes one underscore and the result is
                        // lowercased, so an item named "Big  Win" gives "big_win.mp3".
                        String audioFileName = (soundObject.getItemName() + ".mp3").replaceAll("\\s+", "_").toLowerCase();
                        File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
                        final File mainDir = new File(externalFilesDir.getAbsoluteFile().toURI());
                        mainDir.mkdir();
                        final File soundFile = new File(mainDir, audioFileName);

                        InputStream in = v.getContext().getResources().openRawResource(soundObject.getItemID());
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(soundFile);
                            byte[] buff = new byte[1024];
                            int read = 0;

                            // Copies in 1 KB chunks; read returns -1 only at end of stream, and
                            // only the bytes actually read are written.
                            while ((read = in.read(buff, 0, buff.length)) != -1) {
                                out.write(buff, 0, read);
                            }
                            in.close();
                            out.close();
                        } catch (IOException e) {
                            // The error is only logged; the share or save step below still runs
                            // with whatever the file now holds.
                            Log.e(TAG, "onMenuItemClick: " + e.getMessage());
                        }

                        if (menuItem.getItemId() == R.id.action_send) {
                            // FileProvider.getUriForFile needs a provider declared with this
                            // authority whose paths cover the music folder; otherwise it throws
                            // IllegalArgumentException.
                            final String authority = v.getContext().getPackageName() + ".fileprovider";
                            Uri audioUri = FileProvider.getUriForFile(v.getContext(), authority, soundFile);
                            Intent emailIntent = new Intent(Intent.ACTION_SEND);
                            emailIntent.putExtra(Intent.EXTRA_STREAM, audioUri);
                            emailIntent.setType("audio/mp3");
                            Intent sender = Intent.createChooser(emailIntent, "Share sound via...");

                            // Read and write access goes to every app that can take the send
                            // intent, because the chooser picks the target only after this code
                            // has run.
                            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                context.grantUriPermission(packageName, audioUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            v.getContext().startActivity(sender);
                        }

                        if (menuItem.getItemId() == R.id.action_ringtone) {
                            AlertDialog.Builder b = new AlertDialog.Builder(v.getContext(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                            b.setTitle("Save as...");
                            // Order matters: the index which passed to changeSystemAudio is 0 for
                            // Ringtone, 1 for Notification and 2 for Alarm, matching its switch
                            // cases.
                            final CharSequence[] types = {"Ringtone", "Notification", "Alarm"};
                            b.setItems(types, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    changeSystemAudio(soundFile, which, context);
                                }
                            });
                            b.create();
                            b.show();
                        }
                        break;
                }
                return true;
            }
        });
        p.show();
    }

    /**
     * Any other index sets no tone flag or folder. Picking Alarm (2) sets IS_ALARM true and, on
     * Android 10 and up, uses the folder Alarms/GretaSoundboard.
     */
    private static void changeSystemAudio(final File soundFile, final int selectedRingtone, final Context context) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, soundFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        values.put(MediaStore.MediaColumns.TITLE, soundFile.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            values.put(MediaStore.MediaColumns.ARTIST, R.string.app_name);
        }

        switch (selectedRingtone) {
            case 0: // ringtone
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                break;
            case 1: // notification
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, false);
                break;
            case 2: // alarm
                values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);
                break;
        }

        // From Android 10 (Q), a new MediaStore audio entry is created under the chosen standard
        // folder and the file's bytes are copied into it. This branch sets no default itself; the
        // user picks the tone in the sound settings screen it opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues newValues = new ContentValues();
            newValues.put(MediaStore.MediaColumns.DISPLAY_NAME, soundFile.getName());
            newValues.put(MediaStore.MediaColumns.TITLE, soundFile.getName());
            newValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            switch (selectedRingtone) {
                case 0:
                    newValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES + "/GretaSoundboard");
                    break;
                case 1:
                    newValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS + "/GretaSoundboard");
                    break;
                case 2:
                    newValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_ALARMS + "/GretaSoundboard");
                    break;
            }
            Uri newUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, newValues);
            writeFile(context, Uri.fromFile(soundFile), newUri);
            Toast.makeText(context, context.getString(R.string.new_ringtone_set), Toast.LENGTH_LONG).show();
            context.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));

        } else {
            // Before Android 10, the existing file is registered by its absolute path, and the
            // returned entry is made the system default for the chosen type.
            try {
                values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
                Uri newUri = context.getContentResolver().insert(uri, values);
                switch (selectedRingtone) {
                    case 0:
                        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);
                        break;
                    case 1:
                        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, newUri);
                        break;
                    case 2:
                        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM, newUri);
                        break;
                }
            } catch (Exception e) {
                // Any failure in this branch, including a refused change to the default tone, is
                // shown as a toast and logged.
                Toast.makeText(context, context.getString(R.string.error_setting), Toast.LENGTH_SHORT).show();
                Log.e(TAG, "changeSystemAudio: " + e.getMessage());
            }
        }
    }

    /**
     * Streams the bytes behind in into the entry behind out, which is opened for writing through a
     * file descriptor. Any failure shows the same error toast as a failed save.
     */
    private static void writeFile(Context context, Uri in, Uri out) {
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(in);
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(out, "w");
            FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
            byte[] buff = new byte[1024];
            int read = 0;

            while ((read = inputStream.read(buff, 0, buff.length)) != -1) {
                fileOutputStream.write(buff, 0, read);
            }
            inputStream.close();
            fileOutputStream.close();
            pfd.close();
        } catch (Exception e) {
            Toast.makeText(context, context.getString(R.string.error_setting), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Runs on its own thread for one player, sleeping about 100 ms between updates while it plays.
     * It exits only after stop() or when reading a released player throws.
     */
    private static class MediaObserver implements Runnable {
        private AtomicBoolean stop = new AtomicBoolean(false);
        // the player this observer was started for; it is released only after stop()
        private final MediaPlayer mediaPlayer = EventHandler.mediaPlayer;

        public void stop() {
            stop.set(true);
        }

        @Override
        public void run() {
            while (!stop.get()) {
                if (!complete) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            // Percent played: at 1500 ms of a 3000 ms sound, 1500 / 3000 × 100
                            // gives 50. The double cast keeps the fraction from truncating to 0 in
                            // integer division.
                            progressBar.setProgress((int) ((double) mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration() * 100));
                            try {
                                Thread.sleep(100);
                            } catch (Exception e) {
                                Log.e(TAG, "MediaObserver: " + e.getMessage());
                            }
                        }
                    } catch (IllegalStateException e) {
                        return; // released between the stop check and this read
                    }
                }
            }
        }
    }
}
