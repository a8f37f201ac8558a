/*
 * Shows two sounds, each a label paired with a raw resource id, as a vertical RecyclerView that
 * fills the whole screen, and leaves taps and menus to SoundboardAdapter. When the activity is
 * destroyed it calls EventHandler.ReleasePlayer, after which the test expects the last player to
 * have ended.
 */
package nl.peldavex.gretasoundboard;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nl.peldavex.gretasoundboard.adapters.SoundboardAdapter;
import nl.peldavex.gretasoundboard.handlers.EventHandler;
import nl.peldavex.gretasoundboard.objects.SoundObject;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // List order is display order, and the tests rely on it: row 0 is "How dare you" and row 1
        // is "Blah blah blah".
        ArrayList<SoundObject> soundObjects = new ArrayList<>();
        soundObjects.add(new SoundObject("How dare you", R.raw.how_dare_you));
        soundObjects.add(new SoundObject("Blah blah blah", R.raw.blah_blah_blah));

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new SoundboardAdapter(soundObjects, this));
        // No layout file is used, so the RecyclerView is the only child of android.R.id.content.
        setContentView(recyclerView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventHandler.ReleasePlayer();
    }
}
