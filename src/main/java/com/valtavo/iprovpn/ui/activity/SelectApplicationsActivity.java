/*
 * onCreate builds the list once. It reads the stored selection first, then filters the installed
 * apps, sorts them by label and shows each with its saved check state. Each tap then writes the
 * whole selection and the enabled flag back together.
 */
package com.valtavo.iprovpn.ui.activity;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Split tunnel: lists the installed apps with a check box each. The checked package names are
 * stored through SessionManager's split-tunnel setters as a JSON array (the form the home screens
 * read when they build the OpenVPN profile), and split tunneling is on while any app is checked.
 */
public class SelectApplicationsActivity extends AppCompatActivity {
    /**
     * These are package names in list-position order, parallel to the labels given to the adapter,
     * so a position maps straight to its package.
     */
    private final List<String> packages = new ArrayList<>();
    /**
     * A sorted set keeps each package once and makes the stored JSON list packages in alphabetical
     * order.
     */
    private final SortedSet<String> selectedApps = new TreeSet<>();
    private SessionManager sessionManager;
    private ListView appList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_applications);
        sessionManager = new SessionManager(this);
        appList = findViewById(R.id.app_list);
        ImageView back = findViewById(R.id.select_apps_back);
        back.setOnClickListener(v -> onBackPressed());

        // A null value means nothing was stored yet, so the set starts empty. Saved names of apps
        // that are no longer installed stay in the set and are written back on the next tap.
        String stored = sessionManager.getSplitTunneledApps();
        if (stored != null) {
            SortedSet<String> saved = new Gson().fromJson(stored, new TypeToken<SortedSet<String>>() {}.getType());
            if (saved != null) selectedApps.addAll(saved);
        }

        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = new ArrayList<>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // This app and system parts without a launcher entry are left out.
            if (app.packageName.equals(getPackageName())) continue;
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && pm.getLaunchIntentForPackage(app.packageName) == null) continue;
            apps.add(app);
        }
        // The sort is by label and ignores case, so the list order does not follow package names.
        Collections.sort(apps, (a, b) -> pm.getApplicationLabel(a).toString().compareToIgnoreCase(pm.getApplicationLabel(b).toString()));
        List<String> labels = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            packages.add(app.packageName);
            labels.add(pm.getApplicationLabel(app).toString());
        }

        appList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        appList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        // Positions match packages because the labels and packages were filled in the same sorted
        // loop.
        for (int i = 0; i < packages.size(); i++) {
            appList.setItemChecked(i, selectedApps.contains(packages.get(i)));
        }
        appList.setOnItemClickListener((parent, view, position, id) -> {
            // In multiple-choice mode the ListView has already toggled the item when this listener
            // runs, so isItemChecked gives the new state.
            if (appList.isItemChecked(position)) {
                selectedApps.add(packages.get(position));
            } else {
                selectedApps.remove(packages.get(position));
            }
            sessionManager.setSplitTunneledApps(new Gson().toJson(selectedApps));
            // Unchecking the last app stores [] and turns split tunneling off.
            sessionManager.setSplitTunnelEnabled(!selectedApps.isEmpty());
        });
    }
}
