/*
 * Startup page where the user grants the app tree access to the media folder of each of two other
 * apps through the system folder picker. updateVisibility shows a row only when its app is
 * installed and, once storage or image permission is held, marks each row as allowed or pending by
 * whether a folder URI is saved for that package. Tapping a pending row, or accepting the main
 * button's warning dialog, sets selectedPackage and opens the picker at a suggested path;
 * onActivityResult then saves the granted URI under that package. The main button moves the shared
 * startup pager to page 3 when the first app already has a folder or the dialog is declined.
 */
package app.gallery;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brarifen.AppActivities.StartupScreenActivity;
import com.brarifen.R;

import java.io.File;

import app.util2.AppUtils;

public class FolderAccessFragment extends Fragment implements View.OnClickListener {
    final int requestCode = 1011;
    ImageView storageButton;
    RelativeLayout whatsAppLayout;
    RelativeLayout whatsAppBusinessLayout;
    TextView whatsAppStatus;
    TextView whatsAppBusinessStatus;
    ImageView whatsAppIcon;
    ImageView whatsAppBusinessIcon;
    /**
     * Package key for the next picker result. The click that opens the picker sets it, because the
     * returned URI does not say which app it was for.
     */
    String selectedPackage = "";

    private void updateVisibility() {
        whatsAppLayout.setVisibility(AppUtils.isPackageInstalled(getActivity(), "com.whatsapp") ? View.VISIBLE : View.GONE);
        whatsAppBusinessLayout.setVisibility(AppUtils.isPackageInstalled(getActivity(), "com.whatsapp.w4b") ? View.VISIBLE : View.GONE);
        // Without write storage permission or, on API 33 and up, image permission, the rows keep
        // the states the layout gives them.
        if (hasStoragePermission(getContext()) || (hasMediaPermission())) {
            // No saved folder URI for a package means the row still needs one and stays an active
            // ALLOW button.
            boolean whatsAppNeedsFolder = AppUtils.getDirPref(getContext(), "com.whatsapp").isEmpty();
            boolean whatsAppBusinessNeedsFolder = AppUtils.getDirPref(getContext(), "com.whatsapp.w4b").isEmpty();
            updateButtonState(whatsAppLayout, whatsAppNeedsFolder, whatsAppStatus, whatsAppIcon);
            updateButtonState(whatsAppBusinessLayout, whatsAppBusinessNeedsFolder, whatsAppBusinessStatus, whatsAppBusinessIcon);
        }
    }

    private boolean hasMediaPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_IMAGES) == PERMISSION_GRANTED;
    }

    private void bindViews(View view) {
        storageButton = view.findViewById(R.id.storage_btn);
        whatsAppLayout = view.findViewById(R.id.whatsapp_layout);
        whatsAppBusinessLayout = view.findViewById(R.id.whatsapp_business_layout);
        whatsAppStatus = view.findViewById(R.id.status_btn1);
        whatsAppBusinessStatus = view.findViewById(R.id.status_btn2);
        whatsAppIcon = view.findViewById(R.id.icon1);
        whatsAppBusinessIcon = view.findViewById(R.id.icon2);
        storageButton.setOnClickListener(this);
        whatsAppLayout.setOnClickListener(this);
        whatsAppBusinessLayout.setOnClickListener(this);
        updateVisibility();
    }

    /**
     * Positive opens the picker for the first app, whose package onClick has already stored;
     * negative records the skip and jumps to page 3; any other button does nothing.
     */
    private void handleDialogChoice(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            openFolderPicker(true);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            AppUtils.setPermissionSkipped(getContext(), true);
            StartupScreenActivity.viewPager.setCurrentItem(3);
        }
    }

    /**
     * isEnabled true means a folder is still needed. Only the children are enabled or disabled,
     * not the row itself, so an allowed row still receives clicks, which onClick then skips after
     * checking the saved folder again.
     */
    private void updateButtonState(RelativeLayout layout, Boolean isEnabled, TextView status, ImageView appIcon) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            layout.getChildAt(i).setEnabled(isEnabled);
        }
        if (!isEnabled) {
            status.setText("ALLOWED");
            status.setTextColor(getResources().getColor(R.color.textColorTertiary));
            status.setBackgroundResource(R.drawable.roundbtnbackground);
            status.setAlpha(0.4f);
            // ImageView.setAlpha(int) uses a 0 to 255 scale, so 100 dims the icon to about 0.39,
            // close to the 0.4 given to the status text.
            appIcon.setAlpha(100);
        } else {
            status.setText("ALLOW");
            status.setTextColor(getResources().getColor(R.color.textColorTertiary));
            status.setBackgroundResource(R.drawable.roundbtnbackgroundmain);
            status.setAlpha(1.0f);
            appIcon.setAlpha(255);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_folder_access, container, false);
        bindViews(view);
        return view;
    }

    public void onResume() {
        // Refreshing on resume picks up a folder saved by onActivityResult after the picker
        // closes, which turns its row to ALLOWED.
        updateVisibility();
        super.onResume();
    }

    public boolean hasStoragePermission(Context context) {
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
    }

    public String getBusinessFolderPath() {
        // Prefers the media folder under Android/media when it exists, and otherwise uses the
        // top-level one. The result uses %2F for slashes because openFolderPicker appends it to a
        // document URI.
        File mediaFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Android/media/com.whatsapp.w4b/WhatsApp Business" + File.separator + "Media");
        return mediaFolder.exists() ? "Android%2Fmedia%2Fcom.whatsapp.w4b%2FWhatsApp Business%2FMedia" : "WhatsApp Business%2FMedia";
    }

    public String getWhatsAppFolderPath() {
        File mediaFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Android/media/com.whatsapp/WhatsApp" + File.separator + "Media");
        return mediaFolder.exists() ? "Android%2Fmedia%2Fcom.whatsapp%2FWhatsApp%2FMedia" : "WhatsApp%2FMedia";
    }

    /**
     * On API 29 and up, the primary volume's tree-picker intent supplies a root URI in
     * INITIAL_URI. Replacing /root/ with /document/ and appending %3A, an encoded colon, plus the
     * encoded path makes the picker start in that media folder. The four flags ask for read,
     * write, prefix and persistable grants on the picked tree.
     */
    public void openFolderPicker(boolean isWhatsApp) {
        StorageManager storageManager = (StorageManager) getActivity().getApplicationContext().getSystemService(Context.STORAGE_SERVICE);
        String path = isWhatsApp ? getWhatsAppFolderPath() : getBusinessFolderPath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            StorageVolume primaryStorageVolume = storageManager.getPrimaryStorageVolume();
            Intent openPickerIntent = primaryStorageVolume.createOpenDocumentTreeIntent();
            String uriString = ((Uri) openPickerIntent.getParcelableExtra("android.provider.extra.INITIAL_URI")).toString();
            openPickerIntent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(uriString.replace("/root/", "/document/") + "%3A" + path));
            openPickerIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            openPickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openPickerIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            openPickerIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            startActivityForResult(openPickerIntent, requestCode);
            return;
        }
        // Below API 29 a plain open-tree intent is sent, with the relative path alone as the
        // initial URI.
        Intent openPickerIntent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        openPickerIntent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(path));
        startActivityForResult(openPickerIntent, requestCode);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.storage_btn:
                // The main button shows the warning only while the first app has no saved folder,
                // and presets selectedPackage for the result the dialog may lead to.
                boolean isWhatsAppDirPrefEmpty = AppUtils.getDirPref(getContext(), "com.whatsapp").isEmpty();
                if (isWhatsAppDirPrefEmpty) {
                    selectedPackage = "com.whatsapp";
                    AppUtils.showDialog(
                            getContext(),
                            "Warning!",
                            "Need this permission to save 'Statuses and Media' files. By denying this permission, 'Statuses and Media' files will not be saved.",
                            "Allow",
                            "Not Now",
                            true,
                            false,
                            (dialog, which) -> {
                                handleDialogChoice(dialog, which);
                            });
                    return;
                }
                // With a folder already saved, the page is marked skipped and the flow jumps to
                // page 3 without a dialog.
                AppUtils.setPermissionSkipped(getContext(), true);
                StartupScreenActivity.viewPager.setCurrentItem(3);
                return;

            case R.id.whatsapp_business_layout:
                // selectedPackage is set even when a folder is saved; only an empty preference
                // opens the picker, so tapping an allowed row changes nothing else.
                selectedPackage = "com.whatsapp.w4b";
                if (AppUtils.getDirPref(getContext(), "com.whatsapp.w4b").isEmpty()) {
                    openFolderPicker(false);
                    return;
                }
                return;
            case R.id.whatsapp_layout:
                selectedPackage = "com.whatsapp";
                if (AppUtils.getDirPref(getContext(), "com.whatsapp").isEmpty()) {
                    openFolderPicker(true);
                    return;
                }
                return;
            default:
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            // Taking a persistable grant keeps the URI usable after restarts. Only the read grant
            // of the result is passed on.
            getContext().getContentResolver().takePersistableUriPermission(uri, data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Stored under the package the launching click chose; the next updateVisibility, run
            // from onResume, then shows that row as allowed.
            Context context = getContext();
            if (context != null) {
                AppUtils.saveDirPref(context, uri.toString(), selectedPackage);
            }
        }
    }
}
