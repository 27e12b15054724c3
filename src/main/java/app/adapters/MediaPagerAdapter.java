/*
 * Supplies ViewPager pages for a list of media files, one inflated page per file, with the image
 * loaded by Glide. A file whose name ends in "mp4" also gets a play button that opens
 * VideoPlayerActivity with the whole list and that page's index. Each image's touch listener
 * treats a press and release without moving more than 10 px as a tap. A tap toggles the visibility
 * of ImageViewerActivity's static hintLayout.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.brarifen.AppActivities.ImageViewerActivity;
import com.brarifen.AppActivities.VideoPlayerActivity;

import java.io.File;
import java.util.List;

/**
 * This class manages the view pager and responsible to add view for all
 * images selected to view
 */
public class MediaPagerAdapter extends PagerAdapter {

  private final Context context;
  private final List files;
  private final LayoutInflater inflater;
  /**
   * These touch fields are shared by every page. Hiding the controls on one page and tapping on
   * another therefore shows them again.
   */
  private boolean tapArmed = false;
  private boolean controlsHidden = false;
  private float downX, downY;

  public MediaPagerAdapter(Context context, List files) {
    super();
    this.context = context;
    this.files = files;
    this.inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override public void destroyItem(ViewGroup container, int position,
      Object object) {
    // object is the view returned by instantiateItem; the cast expects the layout's root to be a
    // RelativeLayout.
    container.removeView((RelativeLayout) object);
  }

  @Override public int getCount() {
    return files.size();
  }

  @Override public Object instantiateItem(ViewGroup container, int position) {

    View itemView = inflater.inflate(com.brarifen.R.layout.recycler_item_image_viewer,
        container, false);

    ImageView imageView = itemView.findViewById(com.brarifen.R.id.error_image);
    ImageView playView = itemView.findViewById(com.brarifen.R.id.video_play);

    File file = (File) files.get(position);

    // Pages are not reused, so the play button keeps its layout visibility unless the name ends in
    // "mp4".
    if (file.getName()
        .endsWith("mp4")) {
      playView.setVisibility(View.VISIBLE);
      playView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          try {
            // Passes the full list and this index so the player starts at this file within the
            // same list; any exception is swallowed.
            VideoPlayerActivity.startWithPlaylist(context, files, position);
          } catch (Exception ignored) {
          }
        }
      });
    }

    Glide.with(context)
        .load(file)
        .into(imageView);

    try {
      imageView.setOnTouchListener(new listeners.TouchListener(context) {
        @Override public boolean onTouch(View v, MotionEvent event) {
          // a tap toggles the viewer's controls
          switch (event.getAction()) {
            // DOWN
            case MotionEvent.ACTION_DOWN:
              // Records where the press began so ACTION_MOVE can measure the drag from this point.
              downX = event.getX();
              downY = event.getY();
              tapArmed = true;
              break;

            case MotionEvent.ACTION_UP:
              // Only a press that never moved 10 px or more toggles the controls. controlsHidden
              // records their current state.
              if (tapArmed) {
                if (!controlsHidden) {
                  ImageViewerActivity.hintLayout.setVisibility(View.INVISIBLE);
                  controlsHidden = true;
                } else {
                  ImageViewerActivity.hintLayout.setVisibility(View.VISIBLE);
                  controlsHidden = false;
                }
              }
              break;
            case MotionEvent.ACTION_MOVE:
              // A move beyond 10 px either way is a drag, so the following ACTION_UP is no tap.
              if (event.getX() < downX + 10 &&
                  event.getX() > downX - 10 &&
                  event.getY() < downY + 10 &&
                  event.getY() > downY - 10) {
                break;
              }
              tapArmed = false;
          }
          // After the tap state is updated, the event still goes to the base listener's own
          // handling, and its result is returned.
          return super.onTouch(v, event);
        }
      });
    } catch (Exception ignored) {
    }

    // The page must be added to the container and returned as the key; isViewFromObject then
    // matches it by identity.
    container.addView(itemView);
    return itemView;
  }

  @Override public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }
}
