/*
 * Feeds a list view with document files. Each row shows the file name, a type label and tint
 * picked from the extension, a readable size, a badge for files under a certain folder, and a
 * check mark for selected positions. Selection is a list of positions that toggleSelection and
 * selectAll change and return to the caller. setFiles swaps in new data and clears the selection.
 * The row count is cached, so it changes only in the constructor or in setFiles.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarifen.R;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class DocumentListAdapter extends BaseAdapter {

  private Context context;
  /**
   * getCount returns this cached value rather than files.size(). Changes made to the list
   * elsewhere therefore show only after setFiles.
   */
  private int count;
  private ArrayList files;
  private LayoutInflater inflater;

  /**
   * Stores positions, not files, so these entries match the right rows only while the list order
   * stays the same; setFiles starts a new empty list.
   */
  private List selectedPositions = new ArrayList<>();

  public DocumentListAdapter(Context context, ArrayList files) {
    this.context = context;
    this.files = files;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    count = files.size();
    Log.e("FilesListSize", "" + count);
  }

  //file size formatter
  private String formatSize(long size) {
    // Picks the largest unit the size stays below, divides by the matching power of 1024 and keeps
    // two decimals. For example, 1536 bytes is below 1048576, so it becomes 1536/1024 = "1.50 KB",
    // and 5242880 bytes becomes "5.00 MB". Sizes under 1 KB still show in KB, so 512 bytes gives
    // "0.50 KB".
    NumberFormat nf = new DecimalFormat("0.00");
    // Holding the size as a float keeps the fraction through the divisions.
    float bytes = size;
    // 1mb
    if (bytes < (1024 * 1024)) {
      return nf.format(bytes / 1024) + " KB";
    } else if (bytes < (1024 * 1024 * 1024)) {
      // 1GB
      return nf.format(bytes / (1024 * 1024)) + " MB";
    } else if (bytes < (1024L * 1024L * 1024L * 1024L)) {
      // 1Tb
      return nf.format(bytes / (1024 * 1024 * 1024)) + " GB";
    }
    // A size of 1024^4 bytes or more matches no branch and gives an empty string.
    return "";
  }

  @Override public int getCount() {
    return count;
  }

  /**
   * Re-reads the list size before redrawing, so getCount matches the new data.
   */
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

  /**
   * Removes the position if it is present and adds it otherwise, then redraws so the check marks
   * follow. The returned list is the adapter's own, until selectAll or setFiles replaces it.
   */
  public List toggleSelection(int position) {
    if (selectedPositions.contains(position)) {
      // Integer.valueOf makes remove drop the value, not the element at that index.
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

  /**
   * Fills a new list with every index from 0 to getCount()-1; for 3 files it holds 0, 1 and 2.
   */
  public List selectAll() {
    this.selectedPositions = new ArrayList<>();
    for (int i = 0; i < getCount(); i++) {
      selectedPositions.add(i);
    }
    notifyDataSetChanged();
    return selectedPositions;
  }

  @Override public View getView(int position, View convertView, ViewGroup viewGroup) {
    // A view is inflated only when none is recycled. Every field below is therefore set for each
    // position, because a reused view keeps the last row's state.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.recycler_item_document, null);
    }

    ImageView documentImage = convertView.findViewById(R.id.icon);
    ImageView isDeleted = convertView.findViewById(R.id.deleted_icon);
    TextView documentName = convertView.findViewById(R.id.title);
    TextView documentType = convertView.findViewById(R.id.type_text);
    TextView documentSize = convertView.findViewById(R.id.size_text);
    ImageView checkMark = convertView.findViewById(R.id.selected_image);

    if (selectedPositions.contains(position)) {
      checkMark.setVisibility(View.VISIBLE);
    } else {
      checkMark.setVisibility(View.GONE);
    }

    try {
      String name = ((File) files.get(position)).getName();
      // Takes the text after the last dot; a name with no dot gives lastIndexOf -1, so the whole
      // name is used. The checks run in order and use contains, so the first match wins, and a
      // plain "doc" extension falls through to the other-file label.
      String extn = name.substring(name.lastIndexOf(".") + 1);

      if (extn.contains("pdf")) {
        documentType.setText("PDF File");
        documentImage.setColorFilter(
            context.getResources().getColor(R.color.pdf));
        documentType.setTextColor(
            context.getResources().getColor(R.color.pdf));
      } else if (extn.contains("docx")) {
        documentType.setText("DOC File");
        documentImage.setColorFilter(
            context.getResources().getColor(R.color.blue));
        documentType.setTextColor(
            context.getResources().getColor(R.color.blue));
      } else if (extn.contains("zip")) {
        documentType.setText("ZIP File");
        documentImage.setColorFilter(
            context.getResources().getColor(R.color.zip));
        documentType.setTextColor(
            context.getResources().getColor(R.color.zip));
      } else if (extn.contains("rar")) {
        documentType.setText("RAR File");
        documentImage.setColorFilter(
            context.getResources().getColor(R.color.rar));
        documentType.setTextColor(
            context.getResources().getColor(R.color.rar));
      } else if (extn.contains("apk")) {
        documentType.setText("APK File");
        documentImage.setColorFilter(
            context.getResources().getColor(R.color.apk));
        documentType.setTextColor(
            context.getResources().getColor(R.color.apk));
      } else {
        documentType.setText("OTHER File");
        documentImage.setColorFilter(
            context.getResources().getColor(R.color.others));
        documentType.setTextColor(
            context.getResources().getColor(R.color.others));
      }
      documentName.setText(((File) files.get(position)).getName());
    } catch (Exception e) {
      // Any failure while labelling shows a short toast, and the row keeps whatever label it had
      // before.
      Toast.makeText(context, "Something Went Wrong", Toast.LENGTH_SHORT)
          .show();
    }

    // File.length() returns 0 for a missing file, which shows as "0.00 KB".
    documentSize.setText(formatSize(((File) files.get(position)).getAbsoluteFile().length()));

    // This checks a folder prefix, so any path whose folder name starts with it gets the badge.
    if (((File) files.get(position)).getPath().contains("/WhatsDelete/.WhatsDelete")) {
      isDeleted.setVisibility(View.VISIBLE);
    } else {
      isDeleted.setVisibility(View.GONE);
    }
    return convertView;
  }
}
