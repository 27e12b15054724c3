/*
 * Shows messages as plain text rows in layout_chat_sent, each with its trimmed text, its time in
 * the "hh:mm aaa" pattern, and a light orange background when its key is in selectedKeys. chats
 * and keys are parallel lists indexed by position. selectedKeys is held by reference, so the
 * caller can change the selection and have it show on the next bind.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.CustomViews.CustomTextView;
import com.brarifen.R;

import java.util.ArrayList;
import java.util.List;

import app.data.ChatMessage;
import app.util2.AppUtils;

public class SelectableChatAdapter extends RecyclerView.Adapter {

    Context context;
    /**
     * The initial empty list is always replaced by the constructor argument.
     */
    private List chats = new ArrayList<>();
    public List keys;
    public List selectedKeys;


    public SelectableChatAdapter(Context context, List chats, List keys, List selectedKeys) {
        this.context = context;
        this.chats = chats;
        this.keys = keys;
        this.selectedKeys = selectedKeys;

    }


    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((ChatRowHolder) holder, position);
    }

    @Override
    public ChatRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_sent, parent, false);
        return new ChatRowHolder(view);
    }

    public void bindRow(ChatRowHolder holder, int position) {



        final String message = ((ChatMessage) chats.get(position)).getMessage();
        String time = ((ChatMessage) chats.get(position)).getTime();
        holder.messageView.setText(message.trim());
        holder.timeView.setText(AppUtils.formatDate(time, "hh:mm aaa"));
        // Both branches set a color, so a recycled row drops an earlier highlight.
        if (selectedKeys.contains(keys.get(position))) {
            holder.root.setBackgroundColor(ContextCompat.getColor(context, R.color.lightOrange));
        } else {
            holder.root.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        }

    }

    /**
     * Only the text body, its time and the background are looked up; the other views of the shared
     * layout are left as inflated.
     */
    class ChatRowHolder extends RecyclerView.ViewHolder {
        CustomTextView messageView;
        TextView timeView;
        RelativeLayout root;

        ChatRowHolder(View row) {
            super(row);
            root=row.findViewById(R.id.dialog_bg);
            messageView = row.findViewById(R.id.text_body);
            timeView = row.findViewById(R.id.text_time);


        }

    }

}
