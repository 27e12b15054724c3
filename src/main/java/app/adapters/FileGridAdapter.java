/*
 * Feeds a grid view with thumbnails of image or video files loaded through Glide. Each cell can
 * show a check mark for selected positions, a badge decided by path, and a video marker decided by
 * mode. Selection and the cached count work as in the document list: setFiles resets them, and
 * toggleSelection and selectAll change and return the position list.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brarifen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileGridAdapter extends BaseAdapter {

  private Context context;
  private int count;
  private ArrayList files;
  private LayoutInflater inflater;
  /**
   * Controls the video marker. Mode 1 shows it on every cell, mode 3 only for names containing
   * ".mp4", and any other value leaves it as the layout or the recycled view had it.
   */
  private int mode;
  private List selectedPositions = new ArrayList<>();

  public FileGridAdapter(Context context, ArrayList files, int mode) {
    this.context = context;
    this.files = files;
    this.mode = mode;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    count = files.size();
    Log.e("FilesListSize", "" + count);
  }

  private void refresh() {
    this.count = files.size();
    notifyDataSetChanged();
  }

  @Override public File getItem(int position) {
    return (File) files.get(position);
  }

  @Override public long getItemId(int position) {
    return 0;
  }

  public List toggleSelection(int position) {
    if (selectedPositions.contains(position)) {
      // Integer.valueOf makes remove drop the value rather than the element at that index.
      selectedPositions.remove(Integer.valueOf(position));
    } else {
      selectedPositions.add(position);
    }
    notifyDataSetChanged();
    return selectedPositions;
  }

  public void setFiles(ArrayList files) {
    this.files = files;
    this.selectedPositions = new ArrayList<>();
    refresh();
  }

  public List selectAll() {
    this.selectedPositions = new ArrayList<>();
    for (int i = 0; i < getCount(); i++) {
      selectedPositions.add(i);
    }
    notifyDataSetChanged();
    return selectedPositions;
  }

  @Override public View getView(int position, View convertView, ViewGroup viewGroup) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.file_inflater, null);
    }

    ImageView
        fileImage = convertView.findViewById(R.id.file_image);
    ImageView isVideo = convertView.findViewById(R.id.isVideo);
    ImageView checkMark = convertView.findViewById(R.id.selected_image);
    ImageView deleteBadge = convertView.findViewById(R.id.deleted_icon);
    if (selectedPositions.contains(position)) {
      checkMark.setVisibility(View.VISIBLE);
    } else {
      checkMark.setVisibility(View.GONE);
    }
    if (mode == 1) {
      isVideo.setVisibility(View.VISIBLE);
    } else if (mode == 3) {
      // contains rather than endsWith, so ".mp4" anywhere in the name counts as video.
      if (((File) files.get(position)).getName().contains(".mp4")) {
        isVideo.setVisibility(View.VISIBLE);
      } else {
        isVideo.setVisibility(View.GONE);
      }
    }
    if (((File) files.get(position)).getPath().contains("/WhatsDelete/.WhatsDelete")) {
      deleteBadge.setVisibility(View.VISIBLE);
    } else {
      deleteBadge.setVisibility(View.GONE);
    }
    // Glide loads the file asynchronously. On a recycled view it replaces the earlier request for
    // the same ImageView, so an old thumbnail does not land in this cell.
    Glide.with(context).load((File) files.get(position)).into(fileImage);
    return convertView;
  }

  @Override public int getCount() {
    return count;
  }
}
