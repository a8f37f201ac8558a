/*
 * Binds a list of SoundObject entries to RecyclerView rows, each showing an item's name and its
 * own progress bar. A tap passes the row's view, that bar and the item's resource ID to
 * EventHandler.StartPlayer, which plays the sound and moves the bar. A long press opens
 * EventHandler's popup for sharing or saving the sound.
 */
package nl.peldavex.gretasoundboard.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nl.peldavex.gretasoundboard.R;
import nl.peldavex.gretasoundboard.handlers.EventHandler;
import nl.peldavex.gretasoundboard.objects.SoundObject;

public class SoundboardAdapter extends RecyclerView.Adapter<SoundboardAdapter.SoundboardViewHolder> {

    /**
     * The list is kept as passed in, not copied, so the row count follows its current size once
     * the adapter is notified of changes.
     */
    private ArrayList<SoundObject> soundObjects;
    private Context context;

    public SoundboardAdapter(ArrayList<SoundObject> soundObjects, Context context) {
        this.soundObjects = soundObjects;
        this.context = context;
    }

    @NonNull
    @Override
    public SoundboardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SoundboardViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sound_item, null));
    }

    @Override
    public void onBindViewHolder(@NonNull final SoundboardViewHolder holder, int position) {
        final SoundObject soundObject = soundObjects.get(position);
        // Each rebind replaces both listeners, so a recycled row always plays the sound of the
        // item it currently shows.
        final Integer soundID = soundObject.getItemID();
        holder.itemText.setText(soundObject.getItemName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventHandler.StartPlayer(v, holder.progressBar, soundID);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EventHandler.PopupManager(v, soundObject, context);
                // Returning true consumes the long press, so the tap listener does not also fire
                // and start playback.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return soundObjects.size();
    }

    public class SoundboardViewHolder extends RecyclerView.ViewHolder {
        private TextView itemText;
        private ProgressBar progressBar;

        public SoundboardViewHolder(View itemView) {
            super(itemView);
            itemText = itemView.findViewById(R.id.item_desc);
            progressBar = itemView.findViewById(R.id.progressBarSound);
        }
    }
}
