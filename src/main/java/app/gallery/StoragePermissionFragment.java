/*
 * Startup page whose button checks for storage or media permission, requests it when missing, and
 * then moves the shared startup pager forward. Already holding image and audio permission on API
 * 33 and up leads to page 2. Holding write storage, or any grant from the request, leads to page 2
 * only on API 29 and up with one of the two app packages installed, and to page 3 otherwise. Each
 * move first creates the app's directories through MediaFileUtils.
 */
package app.gallery;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.brarifen.AppActivities.StartupScreenActivity;
import com.brarifen.R;

import app.util2.AppUtils;
import app.util2.MediaFileUtils;

public class StoragePermissionFragment extends Fragment {
    private ImageView allowButton;

    /**
     * Any missing permission ends in a request, whose outcome arrives in
     * onRequestPermissionsResult rather than here.
     */
    private void checkPermissionsAndProceed() {
        if (hasMediaPermissions()) {
            navigateToPage(true);
        } else if (hasWriteStoragePermission(getContext())) {
            navigateToPage(hasScopedStorageApps());
        } else if (!hasWriteStoragePermission(getContext())) {
            requestStoragePermission(getContext());
        }
    }

    /**
     * True only on API 33 and up with both image and audio granted; video is requested too but not
     * checked.
     */
    private boolean hasMediaPermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_IMAGES) == PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_MEDIA_AUDIO) == PERMISSION_GRANTED;
    }

    /**
     * Below API 29 this is false even with an app installed, so those devices go straight to page
     * 3.
     */
    private boolean hasScopedStorageApps() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && (
                AppUtils.isPackageInstalled(getContext(), "com.whatsapp") ||
                        AppUtils.isPackageInstalled(getContext(), "com.whatsapp.w4b")
        );
    }

    private void navigateToPage(boolean toFolderAccess) {
        // Directories are created before every page change, whichever page comes next.
        MediaFileUtils.createDirectories();
        if (toFolderAccess) {
            StartupScreenActivity.viewPager.setCurrentItem(2);
        } else {
            StartupScreenActivity.viewPager.setCurrentItem(3);
        }
    }

    private void setupViews(View view) {
        allowButton = view.findViewById(R.id.storage_btn);
        allowButton.setOnClickListener(this::onAllowClicked);
    }

    private void onAllowClicked(View view) {
        checkPermissionsAndProceed();
    }

    /**
     * On API 33 and up, the three media permissions are requested together whenever images or
     * audio is missing. Earlier versions ask for write storage. Both use request code 0, which
     * onRequestPermissionsResult matches.
     */
    private void requestStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!hasMediaPermissions()) {
                requestPermissions(new String[]{
                                Manifest.permission.READ_MEDIA_IMAGES,
                                Manifest.permission.READ_MEDIA_VIDEO,
                                Manifest.permission.READ_MEDIA_AUDIO},
                        0);
            }
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_storage_permission, container, false);
        setupViews(view);
        return view;
    }

    /**
     * Only the first result decides. For example, on API 33 with images granted but audio denied,
     * grantResults[0] is granted and the flow moves on through hasScopedStorageApps. A denial for
     * which no rationale is to be shown, as when the user chose not to be asked again, gets a
     * toast; any other denial asks again.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
                navigateToPage(hasScopedStorageApps());
            } else if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && grantResults.length > 0
                            && !shouldShowRequestPermissionRationale(permissions[0])) {
                Toast.makeText(getContext(), "Go to Settings and Grant the permission to use this feature.", Toast.LENGTH_SHORT).show();
            } else {
                requestStoragePermission(getContext());
            }
        }
    }

    public boolean hasWriteStoragePermission(Context context) {
        // A null context counts as not granted.
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED;
    }
}
