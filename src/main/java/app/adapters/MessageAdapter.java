/*
 * Shows a chat's messages in one row layout holding three sub-layouts (image, plain text and
 * caption), and bindMessage makes one of them visible per message. chats and keys are parallel
 * lists, and a row whose key is in selectedKeys gets a light orange background. The constructor
 * and each bind also write a date into OpenSingleChatActivity's static subtitleView. openFile
 * hands an image path to a viewer app.
 */
package app.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.AppActivities.OpenSingleChatActivity;
import com.brarifen.CustomViews.CustomImageView;
import com.brarifen.CustomViews.CustomTextView;
import com.brarifen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.data.ChatMessage;
import app.util2.AppUtils;

public class MessageAdapter extends RecyclerView.Adapter {

    private List chats;
    Context context;
    public List keys;
    public List selectedKeys = new ArrayList<>();


    /**
     * selectedItems is kept by reference, replacing the empty list the field starts with, so
     * changes the caller makes to it show at the next bind.
     */
    public MessageAdapter(Context context, List chats, List keys, List selectedItems) {
        this.context = context;
        this.chats = chats;
        this.keys = keys;
        this.selectedKeys = selectedItems;
        // An empty chat list gives -1 and leaves the subtitle untouched; otherwise the subtitle
        // shows the last message's date in the "MMM dd,yyyy" pattern.
        int lastIndex = chats.size() - 1;
        if (lastIndex >= 0) {
            OpenSingleChatActivity.subtitleView.setText(AppUtils.formatDate(((ChatMessage) chats.get(lastIndex)).getTime(), "MMM dd,yyyy"));
        }

    }

    private void onImageClick(String path, View v) {
        openFile(context, path);
    }

    /**
     * Builds a content URI for the file through FileProvider under the authority of the package
     * name plus ".my.package.name.provider", grants the receiving app read access, and asks for
     * ACTION_VIEW. The MIME type comes from the fixed "png" extension whatever the file is. Only
     * startActivity sits inside the try, so a missing viewer gives a toast.
     */
    public static void openFile(Context context, String path) {

        String extension = "png";

        MimeTypeMap mime = MimeTypeMap.getSingleton();

        String type = mime.getMimeTypeFromExtension(extension);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".my.package.name.provider", new File(path));

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setDataAndType(uri, type);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Something went Wrong..!", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((ChatHolder) holder, position);
    }

    @Override
    public ChatHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_sent, parent, false);
        return new ChatHolder(view);
    }

    public void bindMessage(ChatHolder holder, int position) {
        final String data = ((ChatMessage) chats.get(position)).getMessage();
        String time = ((ChatMessage) chats.get(position)).getTime();
        String dataType = ((ChatMessage) chats.get(position)).getDataType();
        // Overwrites the subtitle on every bind, so it tracks the date of the row bound most
        // recently, not necessarily a visible one.
        OpenSingleChatActivity.subtitleView.setText(AppUtils.formatDate(time, "MMM dd,yyyy"));
        // Holders are recycled, so the listener is cleared first; only an image row whose file
        // exists sets a new one.
        holder.imageView.setOnClickListener(null);

        // Image messages hold the path of the saved image file
        if (data.contains("NotiSbnImages")) {
            holder.textLayout.setVisibility(View.GONE);
            holder.captionLayout.setVisibility(View.GONE);
            File file = new File(data);
            if (file.exists()) {
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.imageView.setImageURI(Uri.parse(data));
                holder.imageTime.setText(AppUtils.formatDate(time, "hh:mm aaa"));

                holder.imageView.setOnClickListener(view -> onImageClick(data, view));
            } else {
                // A missing file hides the whole row body; the selection background is still set
                // below.
                holder.imageLayout.setVisibility(View.GONE);
            }
        } else {
            // "0" selects the plain text layout; any other value shows the same trimmed text in
            // the caption layout instead.
            if (dataType.equals("0")) {
                holder.textLayout.setVisibility(View.VISIBLE);
                holder.captionLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.textBody.setText(data.trim());
                holder.textTime.setText(AppUtils.formatDate(time, "hh:mm aaa"));
            } else {
                holder.captionLayout.setVisibility(View.VISIBLE);
                holder.textLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.captionBody.setText(data.trim());
                holder.captionTime.setText(AppUtils.formatDate(time, "hh:mm aaa"));
            }
        }
        // Both branches set a color, so a recycled row never keeps an earlier row's highlight.
        if (selectedKeys.contains(keys.get(position))) {
            holder.root.setBackgroundColor(ContextCompat.getColor(context, R.color.lightOrange));
        } else {
            holder.root.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

    }

    /**
     * Holds every sub-view of layout_chat_sent; bindMessage toggles the three layouts rather than
     * inflating a layout per message type.
     */
    class ChatHolder extends RecyclerView.ViewHolder {
        CustomTextView textBody, captionBody;
        TextView textTime, captionTime, imageTime;
        RelativeLayout root, textLayout, captionLayout, imageLayout;
        CustomImageView imageView;

        ChatHolder(View itemView) {
            super(itemView);
            root=itemView.findViewById(R.id.dialog_bg);
            textBody = itemView.findViewById(R.id.text_body);
            textTime = itemView.findViewById(R.id.text_time);
            captionBody = itemView.findViewById(R.id.caption_body);
            captionTime = itemView.findViewById(R.id.caption_time);
            textLayout = itemView.findViewById(R.id.text_view);
            captionLayout = itemView.findViewById(R.id.caption_view);
            imageLayout = itemView.findViewById(R.id.image_view);
            imageView = itemView.findViewById(R.id.image_body);
            imageTime = itemView.findViewById(R.id.image_time);
        }
    }

}
