/*
 * Gates entry to the app list on notification listener access. The enable button opens
 * AppListActivity when this package already appears in the enabled-listener setting; otherwise it
 * shows a non-cancelable dialog whose only button leads to the system listener settings. That path
 * sets notificationRequested, so each later onResume checks access again and either moves on to
 * the app list or shows the dialog once more. openAppList creates the media directories first and
 * then finishes the host activity.
 */
package app.gallery;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.brarifen.AppActivities.AppListActivity;
import com.brarifen.NotiService.NotiService_Sticky;
import com.brarifen.R;

import app.util2.MediaFileUtils;

public class NotificationAccessFragment extends Fragment {

    /**
     * Set when settings are requested and never cleared, so every resume after that rechecks
     * access.
     */
    private boolean notificationRequested = false;
    private boolean settingsOpened = false;

    private void openAppList() {
        MediaFileUtils.createDirectories();
        Intent intent = new Intent(getContext(), AppListActivity.class);
        intent.putExtra("From_Main_Activity",1000);
        startActivity(intent);
        // Finishing the host activity removes this screen, so going back from the app list does
        // not return here.
        getActivity().finish();
    }

    private void bindEnableButton(View view)
    {
        view.findViewById(R.id.imageView_Enable_Access).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Access is read from the system setting on every click, so a grant made outside
                // the app is picked up.
                if (isListenerEnabled(getContext())) {
                    openAppList();
                } else if (!isListenerEnabled(getContext())) {
                    showAccessDialog(getActivity());
                }
            }
        });
    }

    private void showAccessDialog(final Context context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.alert_material);
        alertDialog.setTitle("Notification Listener Service")
                .setMessage("WhatsDelete need Notification Service access for recover your deleted Text Messages. Enable it now?")
                .setPositiveButton("Goto Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openListenerSettings(context);
                    }
                });

        // The cancel flags are set after show(); with them, the dialog closes only through its
        // positive button.
        final Dialog dialog = alertDialog.create();
        dialog.show();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.primaryTextColor)));
    }

    private void openListenerSettings(Context context) {
        // Marked before the intent is built, even if settings end up not opening, so onResume
        // still rechecks access.
        notificationRequested = true;
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        Bundle bundle = new Bundle();
        // Component string of the listener service in package/class form, passed both as a plain
        // extra and inside a bundle under the settings fragment-args keys.
        String component = context.getPackageName() +"/"+ NotiService_Sticky.class.getName();
        bundle.putString(":settings:fragment_args_key", component);
        intent.putExtra(":settings:fragment_args_key", component);
        intent.putExtra(":settings:show_fragment_args", bundle);
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String name = context.getPackageName();
        // Settings open only when the package is absent from the enabled-listener list. A null
        // setting counts as absent.
        if(flat == null || !(":" + flat).contains(":" + name + "/")) {
            // A failure to start the settings activity is only printed; notificationRequested
            // stays true, so the next resume shows the dialog again if access is still missing.
            try {
                settingsOpened = true;
                context.startActivity(intent);
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_notification_access,container,false);
        bindEnableButton(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before any settings request, resume does nothing, so the first visit only shows the
        // button.
        if (notificationRequested)
        {
            if (isListenerEnabled(getContext()))
            {
                openAppList();
            }else
            {
                showAccessDialog(getContext());
            }
        }
    }

    /**
     * Access is judged by an entry "<package>/<class>" of this package in the ":"-separated
     * enabled-listener setting. Null means no listener is enabled.
     */
    public boolean isListenerEnabled(Context context){
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        String name = context.getPackageName();
        // Example: for package a.b and setting "x.y/S:a.b/N", the test string ":x.y/S:a.b/N"
        // contains ":a.b/", so the result is true; the leading ":" lets the first entry match and
        // stops a package such as xa.b from matching.
        return flat != null && (":" + flat).contains(":" + name + "/");
    }
}
