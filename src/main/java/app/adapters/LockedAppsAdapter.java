/*
 * Lists installed apps with a lock switch per row and records the locked ones in the "lockedApps"
 * preferences, as package names appended one after another into the single string "pkgName". The
 * constructor reorders the three parallel lists (package names, labels, icons) to pin known
 * messengers to the top. bindItem then draws each row from that string plus the per-row
 * selectedFlags array, and its click listener or selectAll edits the string. Every write goes
 * through the one editor and apply, whose immediate in-memory update lets the next getString read
 * it at once.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class LockedAppsAdapter extends RecyclerView.Adapter {
    public SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private List icons;
    private ArrayList appLabels;
    private Context context;
    /**
     * Static, so one array serves every instance; each constructor replaces it with all-false
     * entries, one per icon, and row positions index it directly.
     */
    private static boolean[] selectedFlags;
    private ArrayList packageNames;
    private LayoutInflater inflater = null;

    public LockedAppsAdapter(Context context, ArrayList appNames, ArrayList packageNames, List icons) {
        this.packageNames = packageNames;

        // Sized before the reordering below, which moves items but keeps the count, so indices
        // still line up afterwards.
        selectedFlags = new boolean[icons.size()];
        for (int i = 0; i < icons.size(); i++)
            selectedFlags[i] = false;

        // Known messenger apps are moved to the top of the list in a fixed order
        if (packageNames.contains("com.whatsapp")) {
            // Each move removes the entry and reinserts it at a fixed slot in all three lists
            // together, which keeps them parallel. Slots don't close up for absent apps: with no
            // "com.whatsapp", "com.whatsapp.w4b" lands at index 1, behind whatever sits at index
            // 0. Inserting at slot k needs at least k entries left after the removal.
            int index = packageNames.indexOf("com.whatsapp");
            packageNames.add(0, packageNames.remove(index));
            appNames.add(0, appNames.remove(index));
            icons.add(0, icons.remove(index));
        }
        if (packageNames.contains("com.whatsapp.w4b")) {
            int index = packageNames.indexOf("com.whatsapp.w4b");
            packageNames.add(1, packageNames.remove(index));
            appNames.add(1, appNames.remove(index));
            icons.add(1, icons.remove(index));
        }
        if (packageNames.contains("org.telegram.messenger")) {
            int index = packageNames.indexOf("org.telegram.messenger");
            packageNames.add(2, packageNames.remove(index));
            appNames.add(2, appNames.remove(index));
            icons.add(2, icons.remove(index));
        }
        if (packageNames.contains("com.facebook.katana")) {
            int index = packageNames.indexOf("com.facebook.katana");
            packageNames.add(3, packageNames.remove(index));
            appNames.add(3, appNames.remove(index));
            icons.add(3, icons.remove(index));
        }
        if (packageNames.contains("com.facebook.orca")) {
            int index = packageNames.indexOf("com.facebook.orca");
            packageNames.add(4, packageNames.remove(index));
            appNames.add(4, appNames.remove(index));
            icons.add(4, icons.remove(index));
        }
        if (packageNames.contains("com.instagram.android")) {
            int index = packageNames.indexOf("com.instagram.android");
            packageNames.add(5, packageNames.remove(index));
            appNames.add(5, appNames.remove(index));
            icons.add(5, icons.remove(index));
        }
        this.appLabels = appNames;
        this.context = context;
        this.icons = icons;
        // Read by selectAll and bindItem, where every getString of "pkgName" defaults to the empty
        // string while nothing is locked.
        prefs = context.getSharedPreferences("lockedApps", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Writes back the stored value, true when absent, so the flag exists before any row binds;
        // only the WhatsApp first-use branch in bindItem turns it false.
        boolean value = prefs.getBoolean("firstTime", true);
        editor.putBoolean("firstTime", value);
        editor.apply();
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_locked_apps_display, parent, false);
        return new AppHolder(view);
    }

    @Override
    public int getItemCount() {
        return appLabels.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindItem((AppHolder) holder, pos);
    }

    // Locked packages are kept as one concatenated string under "pkgName"
    public void selectAll(boolean shouldSelect) {
        // Names are joined with no separator, so "com.whatsapp" then "com.whatsapp.w4b" stores
        // "com.whatsappcom.whatsapp.w4b". wholeName leaves the longer name alone, so removing
        // "com.whatsapp" from that leaves "com.whatsapp.w4b". Selecting appends even when a name is
        // already present.
        for (int i = 0; i < appLabels.size(); i++) {
            if (shouldSelect) {
                // Reads the string after the previous iteration's apply, which updates the
                // in-memory map at once, so each package is appended to the string built so far.
                String value = prefs.getString("pkgName", "");
                editor.putString("pkgName", value + packageNames.get(i));
            } else {
                // contains is a plain substring test, so it also passes when only a longer name
                // holds this one; the lookahead pattern then matches nothing and the string stays
                // as it was.
                if (prefs.getString("pkgName", "").contains((String) packageNames.get(i))) {
                    editor.putString("pkgName", wholeName(packageNames.get(i)).matcher(prefs.getString("pkgName", "")).replaceAll(""));
                }
            }
            selectedFlags[i] = shouldSelect;

            notifyDataSetChanged();
            editor.apply();
        }
    }


    /**
     * A stored package name, where no "." follows it: "com.whatsapp" is not found inside
     * "com.whatsapp.w4b", since the next name in the string starts with a letter.
     */
    private static Pattern wholeName(Object packageName) {
        return Pattern.compile(Pattern.quote((String) packageName) + "(?!\\.)");
    }

    public void bindItem(AppHolder holder, int position) {

        // The listener captures the position of this bind and toggles on selectedFlags rather than
        // on the switch state, appending the package when the row is unflagged and stripping it
        // when flagged.
        holder.lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!selectedFlags[position]) {
                    holder.lockSwitch.setChecked(true);
                    String value = prefs.getString("pkgName", "");
                    editor.putString("pkgName", value + packageNames.get(position));


                    selectedFlags[position] = true;
                    notifyDataSetChanged();
                } else {
                    holder.lockSwitch.setChecked(false);
                    if (prefs.getString("pkgName", "").contains((String) packageNames.get(position))) {
                        editor.putString("pkgName", wholeName(packageNames.get(position)).matcher(prefs.getString("pkgName", "")).replaceAll(""));
                    }

                    selectedFlags[position] = false;
                    notifyDataSetChanged();
                }
                editor.apply();
                // Logs the string just applied, since apply has already updated what getString
                // returns.
                Log.d("Locked Apps", prefs.getString("pkgName", ""));
            }
        });
        // A row reads as locked when its flag is set or its whole package name occurs in the stored
        // string. A match also sets the flag.
        if (!selectedFlags[position] && !wholeName(packageNames.get(position)).matcher(prefs.getString("pkgName", "")).find()) {
            // Setting the checked state on every bind also resets the switch of a recycled holder.
            holder.lockSwitch.setChecked(false);

        } else {
            holder.lockSwitch.setChecked(true);
            selectedFlags[position] = true;
        }
        // WhatsApp is locked by default on first use
        boolean firstTime = prefs.getBoolean("firstTime", true);
        // firstTime is read fresh on each bind; once WhatsApp's row binds it becomes false and
        // this branch never runs again, whether or not the package was already stored.
        if (firstTime && packageNames.get(position).equals("com.whatsapp")) {
            editor.putBoolean("firstTime", false);
            String value = prefs.getString("pkgName", "");
            editor.putString("pkgName", value + packageNames.get(position));
            editor.apply();

            holder.lockSwitch.setChecked(true);
            selectedFlags[position] = true;
        }
        holder.appName.setText((String) appLabels.get(position));
        holder.appIcon.setImageDrawable((Drawable) icons.get(position));
    }

    /**
     * Row views looked up once from row_locked_apps_display and reused as RecyclerView recycles
     * rows.
     */
    protected static class AppHolder extends RecyclerView.ViewHolder {
        TextView appName;
        ImageView appIcon;
        SwitchCompat lockSwitch;

        public AppHolder(View v) {
            super(v);
            appName = v.findViewById(R.id.app_name);
            appIcon = v.findViewById(R.id.app_icon);
            lockSwitch = v.findViewById(R.id.lock);
        }
    }
}
