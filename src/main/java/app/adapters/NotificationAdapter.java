package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import com.brarifen.R;
import app.data.DatabaseHelper;
import app.data.TitleDateRecord;

import storage.StoragePaths;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class NotificationAdapter extends RecyclerView.Adapter {
    Context context;
    public List items;
    public List selectedItems;
    DatabaseHelper database;

    class NotificationItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        RelativeLayout headerLayout;
        ImageView thumbnail;
        RelativeLayout itemLayout;
        TextView captionView;
        RelativeLayout footerLayout;
        TextView timeView;
        RelativeLayout badgeLayout;
        TextView countView;

        NotificationItemViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            headerLayout = view.findViewById(R.id.header);
            thumbnail = view.findViewById(R.id.thumbnail);
            itemLayout = view.findViewById(R.id.layout);
            captionView = view.findViewById(R.id.caption);
            footerLayout = view.findViewById(R.id.footer);
            timeView = view.findViewById(R.id.time);
            badgeLayout = view.findViewById(R.id.badge);
            countView = view.findViewById(R.id.count);
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
        AdViewHolder(View view) {
            super(view);
        }
    }

    public NotificationAdapter(Context context, List items, List selectedItems) {
        this.context = context;
        this.items = items;
        this.selectedItems = selectedItems;
        database = new DatabaseHelper(this.context);
    }

    public String getItemName(int position) {
        return ((TitleDateRecord) this.items.get(position)).getTitle();
    }

    // Every fifth position (except the first) that holds no record is an ad slot.
    @Override
    public int getItemViewType(int position) {
        if (position == 0 || (this.items.get(position) instanceof TitleDateRecord) || position % 5 != 0) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = this.getItemViewType(position);
        if (viewType != 1) {
            NotificationItemViewHolder holder = (NotificationItemViewHolder) viewHolder;
            if (this.items.get(position) instanceof TitleDateRecord) {
                this.bindItem(position, holder);
            }
        } else if (this.items.get(position) instanceof AdView) {
            AdViewHolder adHolder = (AdViewHolder) viewHolder;
            AdView adView = (AdView) this.items.get(position);
            ViewGroup viewGroup = (ViewGroup) adHolder.itemView;
            if (viewGroup.getChildCount() > 0) {
                viewGroup.removeAllViews();
            }
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            viewGroup.addView(adView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType != 1) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_notification, viewGroup, false);
            return new NotificationItemViewHolder(view);
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ads_banner_layout_notificationlistitem, viewGroup, false);
        return new AdViewHolder(view);
    }

    private void bindItem(int position, final NotificationItemViewHolder holder) {
        TitleDateRecord titleDateRecord = (TitleDateRecord) this.items.get(position);
        String title = titleDateRecord.getTitle();
        Glide.with(context).load(StoragePaths.imageDir.getAbsoluteFile() + "/" + title + ".png").listener(new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean firstResource) {
                new Handler().post(() -> showPlaceholder(holder));
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource source, boolean firstResource) {
                return handleResource((Drawable) resource, model, target, source, firstResource);
            }

            public boolean handleResource(Drawable drawable, Object model, Target target, DataSource source, boolean firstResource) {
                return false;
            }

            private static void showPlaceholder(NotificationItemViewHolder itemHolder) {
                itemHolder.thumbnail.setImageResource(R.drawable.noimage);
            }
        }).into(holder.thumbnail);
            holder.titleView.setText(title);

        this.bindTitleAndBadge(title, holder.captionView, holder.timeView, holder.countView, holder.badgeLayout);
        if (this.selectedItems.contains(titleDateRecord)) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.backfocus_notificationlistadapter));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.backnew_notificationlistadapter));
        }
    }

    private void bindTitleAndBadge(final String title, final TextView captionView, final TextView timeView, final TextView countView, final RelativeLayout badgeLayout) {
        // The tag marks the chat the row shows now; a lookup that lands after the row was bound
        // to another chat is dropped.
        captionView.setTag(title);
        new AsyncTask<Void, Void, Void>() {
            String text;
            String date;
            int count;

            @Override
            protected void onPreExecute() {}

            @Override
            protected Void doInBackground(Void ... voids) {
                this.text = database.getLastChatText(title);
                this.date = database.getLastChatDate(title);
                this.count = database.getUnreadCount(title);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (captionView.getTag() != title) {
                    return;
                }
                if (this.text.contains("NotiSbnImages")) {
                    captionView.setText("\ud83d\udcf7 Photo");
                } else {
                    captionView.setText(this.text);
                }
                timeView.setText(formatTime(this.date));
                if (this.count > 0) {
                    badgeLayout.setVisibility(View.VISIBLE);
                    countView.setText("" + this.count);
                } else {
                    badgeLayout.setVisibility(View.INVISIBLE);
                }
            }
        }.execute();
    }

    private String formatTime(String value) {
        Log.e("TimeOnly", value);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd K:mm:ss.SSS");
        Date date = null;
        try {
            date = simpleDateFormat.parse(value);
            Log.e("TimeOnly1", date.toString());
        }
        catch (Exception exception) {
            exception.printStackTrace();
            // A date in another form is shown as stored.
            return value;
        }
        String time = new SimpleDateFormat("hh:mm a").format(date);
        Log.e("TimeOnly2", time);
        return time;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
