/*
 * Lists voice-note files in a RecyclerView and plays them through one MediaPlayer shared by all
 * rows. playingPosition and playingHolder tie the player to the row showing it. A tap on another
 * row releases the old player and starts a new one, while a tap on the same row pauses or resumes
 * it. A Handler tick every 100 ms copies the playback position into the owning row's seek bar, and
 * user drags on that bar seek the player. Recycling detaches the holder, and binding reattaches
 * it.
 */
package app.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VoiceNotesAdapter extends RecyclerView.Adapter implements Handler.Callback {
  private Context context;
  private List files;
  private MediaPlayer player;
  private VoiceNoteViewHolder playingHolder;
  private int playingPosition;
  /**
   * paths is indexed like files. Each row's path is looked up in highlightedPaths to choose the
   * selection background.
   */
  public List paths, highlightedPaths;
  private Handler handler;

  public VoiceNotesAdapter(Context context, List files,
      List paths, List pathsHighlighted) {
    this.context = context;
    this.files = files;
    this.playingPosition = -1;
    this.paths = paths;
    this.highlightedPaths = pathsHighlighted;
    // The adapter is its own Handler callback, and ticks run on the looper of the thread that
    // built it.
    handler = new Handler(this);
  }

  /**
   * Shared teardown for completion and stopPlayer: restores the owning row's stopped look, frees
   * the player and marks no row as playing.
   */
  private void releasePlayer() {
    if (playingHolder != null) {
      resetHolder(playingHolder);
    }
    if (player != null) {
      player.release();
      player = null;
    }
    playingPosition = -1;
  }

  private void startPlayback(String path) {
    // create returns null when the file cannot be prepared; the following null check leaves player
    // null, and updateHolder then draws the row as stopped.
    player = MediaPlayer.create(context, Uri.fromFile(new File(path)));
    if (player != null) {
      // Completion releases everything, so a later tap on the finished row starts over with a new
      // player.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer mp) {
          releasePlayer();
        }
      });
      player.start();
    }
  }

  private void resetHolder(VoiceNoteViewHolder holder) {
    // Only the owning holder has ticks pending; removing them keeps handleMessage from writing
    // into a holder that now shows another row.
    if (holder == playingHolder) {
      handler.removeMessages(1845);
    }
    holder.seekBar.getProgressDrawable()
        .setColorFilter(context.getResources()
            .getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
    holder.seekBar.getThumb()
        .setColorFilter(context.getResources()
            .getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
    // A disabled bar takes no drags, so only the row holding the player can trigger seekTo.
    holder.seekBar.setEnabled(false);
    holder.seekBar.setProgress(0);
    holder.playButton.setImageResource(R.drawable.play_circle_blue);
  }

  private void updateHolder(VoiceNoteViewHolder holder) {
    // No player when the tapped file could not be prepared: the row shows as stopped.
    if (player == null) {
      resetHolder(holder);
      return;
    }
    holder.seekBar.getProgressDrawable()
        .setColorFilter(context.getResources()
            .getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
    holder.seekBar.getThumb()
        .setColorFilter(context.getResources()
            .getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
    // Both values are milliseconds. A 90 s note gives max 90000, and progress is 45000 halfway
    // through.
    holder.seekBar.setMax(player.getDuration());
    holder.seekBar.setProgress(player.getCurrentPosition());
    holder.seekBar.setEnabled(true);
    if (player.isPlaying()) {
      // Starts the 100 ms tick chain, which handleMessage keeps re-posting until pause or reset
      // removes it.
      handler.sendEmptyMessageDelayed(1845, 100);
      holder.playButton.setImageResource(R.drawable.pause_circle_blue);
    } else {
      handler.removeMessages(1845);
      holder.playButton.setImageResource(R.drawable.play_circle_blue);
    }
  }

  public void bindHolder(VoiceNoteViewHolder holder, int position) {

    File voiceNoteFile = (File) files.get(position);
    // When a recycled holder is bound to the playing position, it becomes playingHolder so ticks
    // update the view now on screen.
    if (position == playingPosition) {
      playingHolder = holder;
      updateHolder(holder);
    } else {
      resetHolder(holder);
    }

    // The badge is set both ways, since a reused holder may still show it from an earlier row.
    if (voiceNoteFile.getPath()
        .contains("/WhatsDelete/.WhatsDelete Voice Notes")) {
      holder.deleteIcon.setVisibility(View.VISIBLE);
    } else {
      holder.deleteIcon.setVisibility(View.GONE);
    }
    try {
      // Formatting errors are swallowed and leave the previous date text in place.
      SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aaa");
      String formattedDate = df.format(new Date(voiceNoteFile.lastModified()));
      holder.dateText.setText(formattedDate);
    } catch (Exception e) {
    }

    // paths must hold at least as many entries as files for this lookup.
    if (highlightedPaths.contains(paths.get(position))) {
      holder.container.setBackgroundColor(ContextCompat.getColor(context,
          R.color.selection_color));
    } else {
      holder.container.setBackgroundColor(ContextCompat.getColor(context,
          R.color.transparent));
    }
  }

  @Override public VoiceNoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new VoiceNoteViewHolder(LayoutInflater.from(context)
        .inflate(R.layout.recycler_item_voice, parent, false));
  }

  /**
   * Recycling the owning holder stops its ticks and clears playingHolder. The player keeps
   * playing, and the next bind at that position restores the row.
   */
  public void releaseHolder(VoiceNoteViewHolder holder) {
    super.onViewRecycled(holder);

    if (playingPosition == holder.getAdapterPosition()) {
      resetHolder(holder);
      playingHolder = null;
    }
  }

  /**
   * Releases the player and resets the owning row; a call with no player does nothing.
   */
  public void stopPlayer() {
    if (player != null) {
      releasePlayer();
    }
  }

  @Override public int getItemCount() {
    return files.size();
  }

  /**
   * Moves the owning row's bar to the current position and queues the next tick in 100 ms. Any
   * other message code is left unhandled.
   */
  @Override public boolean handleMessage(Message msg) {
    if (msg.what == 1845) {
      playingHolder.seekBar.setProgress(player.getCurrentPosition());
      handler.sendEmptyMessageDelayed(1845, 100);
      return true;
    }
    return false;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindHolder((VoiceNoteViewHolder) holder, position);
  }

  @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
    releaseHolder((VoiceNoteViewHolder) holder);
  }

  class VoiceNoteViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
      SeekBar.OnSeekBarChangeListener {
    ImageView playButton, deleteIcon;
    SeekBar seekBar;
    TextView dateText, infoText;
    RelativeLayout container;

    VoiceNoteViewHolder(View itemView) {
      super(itemView);
      seekBar = itemView.findViewById(R.id.seek_bar);
      playButton = itemView.findViewById(R.id.play_button);
      deleteIcon = itemView.findViewById(R.id.deleted_icon);
      dateText = itemView.findViewById(R.id.date_text);
      infoText = itemView.findViewById(R.id.info_text);
      container = itemView.findViewById(R.id.container);
      playButton.setOnClickListener(this);
      seekBar.setOnSeekBarChangeListener(this);
    }

    @Override public void onClick(View view) {

      // A tap on the row already holding the player only pauses or resumes it, or does nothing if
      // the file failed to load.
      if (getAdapterPosition() == playingPosition) {
        if (player != null) {
          if (player.isPlaying()) {
            player.pause();
          } else {
            player.start();
          }
        }
      } else {
        // The previous row is reset and its player released before the new file loads, so at most
        // one player exists.
        playingPosition = getAdapterPosition();
        if (player != null) {
          if (playingHolder != null) {
            resetHolder(playingHolder);
          }
          player.release();
        }
        playingHolder = this;
        startPlayback(((File) files.get(playingPosition)).getAbsolutePath());
      }
      // Draws the owning row from the new player state; a null player leaves the row looking
      // stopped.
      updateHolder(playingHolder);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
        boolean fromUser) {
      // Only user drags seek; tick updates arrive with fromUser false and do not loop back into
      // seekTo.
      if (fromUser) player.seekTo(progress);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {
    }
  }
}
