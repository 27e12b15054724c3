package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import java.util.List;

import com.brarifen.R;
import app.data.TitleDateRecord;
import storage.StoragePaths;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.engine.GlideException;

public class CompactNotificationAdapter extends RecyclerView.Adapter {
    Context context;
    public List items;
    public List selectedItems;

    class CompactItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        RelativeLayout headerLayout;
        ImageView thumbnail;
        RelativeLayout itemLayout;

        RelativeLayout footerLayout;

        CompactItemViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            headerLayout = view.findViewById(R.id.header);
            thumbnail = view.findViewById(R.id.thumbnail);
            itemLayout = view.findViewById(R.id.layout);

            footerLayout = view.findViewById(R.id.footer);
        }
    }

    class CompactAdViewHolder extends RecyclerView.ViewHolder {
        CompactAdViewHolder(View view) {
            super(view);
        }
    }

    public CompactNotificationAdapter(Context context, List items, List selectedItems) {
        this.context = context;
        this.items = items;
        this.selectedItems = selectedItems;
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
            CompactItemViewHolder holder = (CompactItemViewHolder) viewHolder;
            if (this.items.get(position) instanceof TitleDateRecord) {
                this.bindItem(position, holder);
            }
        } else if (this.items.get(position) instanceof AdView) {
            CompactAdViewHolder adHolder = (CompactAdViewHolder) viewHolder;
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
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_compact, viewGroup, false);
            return new CompactItemViewHolder(view);
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.ads_banner_layout_notificationlistitem, viewGroup, false);
        return new CompactAdViewHolder(view);
    }

    private void bindItem(int position, final CompactItemViewHolder holder) {
        TitleDateRecord titleDateRecord = (TitleDateRecord) this.items.get(position);
        String title = titleDateRecord.getTitle();

        Glide.with(context).load(StoragePaths.imageDir.getAbsoluteFile() + "/" + title + ".png").listener(new RequestListener() {
            @Override
            public boolean onLoadFailed(GlideException exception, Object model, Target target, boolean firstResource) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        holder.thumbnail.setImageResource(R.drawable.noimage);
                    }
                });
                return false;
            }

            @Override
            public boolean onResourceReady(Object resource, Object model, Target target, DataSource source, boolean firstResource) {
                return handleResource((Drawable) resource, model, target, source, firstResource);
            }

            public boolean handleResource(Drawable drawable, Object model, Target target, DataSource source, boolean firstResource) {
                return false;
            }
        }).into(holder.thumbnail);

        if (title != null) {
            holder.titleView.setText(title);
        }

        if (this.selectedItems.contains(titleDateRecord)) {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.backfocus_notificationlistadapter));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(this.context, R.color.backnew_notificationlistadapter));
        }
    }




    @Override
    public int getItemCount() {
        return this.items.size();
    }


}
