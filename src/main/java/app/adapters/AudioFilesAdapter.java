/*
 * Lists audio files in a RecyclerView and plays one of them at a time through a single shared
 * MediaPlayer. A tap on a row's play button either pauses or resumes the current player, or
 * releases it and starts a new one for that row. playingPosition and playingHolder record which
 * row owns the player. While the player runs, a Handler re-posts one message every 100 ms to move
 * the owning row's seek bar, and dragging that seek bar seeks the player. Binding and recycling
 * keep the playing look attached to whichever holder currently shows playingPosition.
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

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AudioFilesAdapter extends RecyclerView.Adapter implements Handler.Callback {
  private Context context;
  private List files, cachedItems = new ArrayList();
  private MediaPlayer player;
  /**
   * The holder now showing playingPosition. It is null after that holder is recycled;
   * playingPosition is -1 whenever no player is loaded.
   */
  private AudioViewHolder playingHolder;
  private int playingPosition;
  /**
   * paths is read by the same index as files. A row gets the selection background when its entry
   * in paths also appears in highlightedPaths.
   */
  public List paths, highlightedPaths;
  private Handler handler;

  public AudioFilesAdapter(Context context, List files, List paths,
      List pathsHighlighted) {
    this.context = context;
    this.files = files;
    this.playingPosition = -1;
    this.paths = paths;
    this.highlightedPaths = pathsHighlighted;
    // A Handler built with a callback uses the looper of the thread that creates the adapter, so
    // progress ticks run in handleMessage on that thread.
    handler = new Handler(this);
  }

  /**
   * Resets the owning row before dropping the player, so no row keeps a pause icon or a live seek
   * bar once playback ends or stops.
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
    // MediaPlayer.create prepares the file synchronously and returns null when it cannot, so
    // player can stay null here.
    player = MediaPlayer.create(context, Uri.fromFile(new File(path)));
    if (player != null) {
      // On completion the player is released and playingPosition returns to -1, so a later tap on
      // the same row creates a fresh player from the start.
      player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
        @Override public void onCompletion(MediaPlayer mp) {
          releasePlayer();
        }
      });
      player.start();
    }
  }

  private void resetHolder(AudioViewHolder holder) {
    if (holder == playingHolder) {
      // Stops the pending progress ticks so handleMessage no longer writes into this holder.
      handler.removeMessages(1845);
    }
    holder.seekBar.getProgressDrawable()
        .setColorFilter(context.getResources()
            .getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
    holder.seekBar.getThumb()
        .setColorFilter(context.getResources()
            .getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
    // Disabling the bar blocks user drags on rows that do not own the player, so seekTo is only
    // reached from the playing row.
    holder.seekBar.setEnabled(false);
    holder.seekBar.setProgress(0);
    holder.playButton.setImageResource(R.drawable.play_circle_green);
  }

  private void updateHolder(AudioViewHolder holder) {
    // No player when the tapped file could not be prepared: the row shows as stopped.
    if (player == null) {
      resetHolder(holder);
      return;
    }
    holder.seekBar.getProgressDrawable()
        .setColorFilter(context.getResources()
            .getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
    holder.seekBar.getThumb()
        .setColorFilter(context.getResources()
            .getColor(R.color.colorPrimaryDark), PorterDuff.Mode.SRC_IN);
    // getDuration is in milliseconds, which puts progress and seekTo in the same unit. For
    // example, a 30 s clip gets max 30000, and the bar sits at 12000 after 12 s.
    holder.seekBar.setMax(player.getDuration());
    holder.seekBar.setProgress(player.getCurrentPosition());
    holder.seekBar.setEnabled(true);
    if (player.isPlaying()) {
      // Posts the first tick; handleMessage then re-posts it every 100 ms until pause or reset
      // removes it.
      handler.sendEmptyMessageDelayed(1845, 100);
      holder.playButton.setImageResource(R.drawable.pause_circle_green);
    } else {
      handler.removeMessages(1845);
      holder.playButton.setImageResource(R.drawable.play_circle_green);
    }
  }

  public void bindHolder(AudioViewHolder holder, int position) {

    // A recycled holder may now show the playing row, so playingHolder is pointed at it and the
    // ticks follow the visible view.
    if (position == playingPosition) {
      playingHolder = holder;
      updateHolder(holder);
    } else {
      resetHolder(holder);
    }

    File audioFile = (File) files.get(position);
    // The badge is set in both branches because a recycled view may still show the badge from its
    // previous row.
    if (audioFile.getPath().contains("/WhatsDelete/.WhatsDelete Audio")) {
      holder.deleteIcon.setVisibility(View.VISIBLE);
    } else {
      holder.deleteIcon.setVisibility(View.GONE);
    }
    try {
      // The format gives an abbreviated month, day, year, and 12-hour time with seconds and an
      // AM/PM marker. A formatting failure is swallowed and the old text stays.
      SimpleDateFormat df = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss aaa");
      String formattedDate = df.format(new Date(audioFile.lastModified()));
      holder.dateText.setText(formattedDate);
    } catch (Exception e) {
    }
    if (highlightedPaths.contains(paths.get(position))) {
      holder.container.setBackgroundColor(ContextCompat.getColor(context,
          R.color.selection_color));
    } else {
      holder.container.setBackgroundColor(ContextCompat.getColor(context,
          R.color.transparent));
    }
  }

  @Override public AudioViewHolder onCreateViewHolder(ViewGroup parent,
      int viewType) {
    return new AudioViewHolder(LayoutInflater.from(context)
        .inflate(R.layout.recycler_item_audio, parent, false));
  }

  /**
   * When the recycled holder shows the playing row, its view is reset and playingHolder is
   * cleared. Playback continues, and the row's playing look comes back when it is bound again.
   */
  public void releaseHolder(AudioViewHolder holder) {
    super.onViewRecycled(holder);
    if (playingPosition == holder.getAdapterPosition()) {
      resetHolder(holder);
      playingHolder = null;
    }
  }

  /**
   * Releases the player and resets the owning row; it does nothing when no player exists.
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
   * Each tick copies the player's position into the owning row's seek bar and schedules the next
   * tick 100 ms later. Other message codes return false so they get default handling.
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
    bindHolder((AudioViewHolder) holder, position);
  }

  @Override public void onViewRecycled(RecyclerView.ViewHolder holder) {
    releaseHolder((AudioViewHolder) holder);
  }

  class AudioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
      SeekBar.OnSeekBarChangeListener {
    ImageView playButton, deleteIcon;
    SeekBar seekBar;
    CircleImageView avatar;
    TextView dateText, infoText;
    RelativeLayout container;

    AudioViewHolder(View itemView) {
      super(itemView);
      playButton = itemView.findViewById(R.id.play_button);
      seekBar = itemView.findViewById(R.id.seek_bar);
      deleteIcon = itemView.findViewById(R.id.deleted_icon);
      avatar = itemView.findViewById(R.id.avatar);
      dateText = itemView.findViewById(R.id.date_text);
      infoText = itemView.findViewById(R.id.info_text);
      container = itemView.findViewById(R.id.container);
      playButton.setOnClickListener(this);
      seekBar.setOnSeekBarChangeListener(this);
    }

    @Override public void onClick(View view) {

      // On the row that already owns the player, the tap only toggles pause and resume. Nothing
      // happens if that file failed to load.
      if (getAdapterPosition() == playingPosition) {
        if (player != null) {
          if (player.isPlaying()) {
            player.pause();
          } else {
            player.start();
          }
        }
      } else {
        // On a different row, the old row is reset and the old player released before the new one
        // is created, so only one player exists at a time.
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
      // Sets the seek bar range, the icon and the ticks from the new state. If the player is null,
      // the row shows as stopped.
      updateHolder(playingHolder);
    }

    @Override public void onProgressChanged(SeekBar seekBar, int progress,
        boolean fromUser) {
      // Only drags by the user seek the player. Tick updates use setProgress and arrive with
      // fromUser false, so they do not feed back into seekTo.
      if (fromUser) player.seekTo(progress);
    }

    @Override public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override public void onStopTrackingTouch(SeekBar seekBar) {

    }
  }
}
