/*
 * Builds a dialog whose only content is a vertical LinearLayout holding one EditText. The
 * constructor creates both from the host's context and installs the layout with setContentView.
 * Callers reach the field and its container through the two getters, and DialogHost only carries
 * the Context that the dialog and its views are built with.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A dialog whose content is a single text input field. The content view is the layout that holds
 * the field; ThemeUtils shows and hides the soft keyboard for it.
 */
public class InputDialog extends Dialog {

    private final LinearLayout contentView;
    private final EditText inputField;

    public InputDialog(DialogHost host) {
        super(host.getContext());
        contentView = new LinearLayout(host.getContext());
        contentView.setOrientation(LinearLayout.VERTICAL);
        inputField = new EditText(host.getContext());
        // MATCH_PARENT width stretches the field across the dialog, and WRAP_CONTENT height keeps
        // it one field tall.
        contentView.addView(inputField, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(contentView);
    }

    public EditText getInputField() {
        return inputField;
    }

    public View getContentView() {
        return contentView;
    }

    /** What a dialog is built for: the context it shows in. */
    public static class DialogHost {

        private final Context context;

        public DialogHost(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
