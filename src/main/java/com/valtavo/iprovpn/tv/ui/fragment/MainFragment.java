/*
 * Builds the TV home screen as a leanback browse fragment with three rows: home action cards,
 * servers of the selected protocol, and settings cards. onActivityCreated styles the view and
 * builds the home and settings rows. A delayed step then loads servers from the session store or
 * the network, and only when the server row exists does setRows create mainRowsAdapter and attach
 * the rows. Clicks either store a server and ask the host activity to connect, or dispatch on a
 * card's id. The activity calls back through ActionsCallback on connection and protocol changes,
 * and serverList is shared by every fill path.
 */
package com.valtavo.iprovpn.tv.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import com.google.gson.Gson;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.model.Server;
import com.valtavo.iprovpn.model.serviceResponse.ServerResponse;
import com.valtavo.iprovpn.model.serviceResponse.SmartServerResponse;
import com.valtavo.iprovpn.repository.RetrofitUtils.NetworkUtils;
import com.valtavo.iprovpn.tv.model.BlockItem;
import com.valtavo.iprovpn.tv.model.MainHeaderItem;
import com.valtavo.iprovpn.tv.ui.activity.TvHomeActivity;
import com.valtavo.iprovpn.tv.ui.presenter.HomeItemPresenter;
import com.valtavo.iprovpn.tv.ui.presenter.MainHeaderItemPresenter;
import com.valtavo.iprovpn.ui.activity.WebViwActivity;
import com.valtavo.iprovpn.ui.adapter.ServerListAdapter;
import com.valtavo.iprovpn.utils.AppConstant;
import com.valtavo.iprovpn.utils.DialogsBox;
import com.valtavo.iprovpn.utils.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainFragment extends BrowseSupportFragment implements TvHomeActivity.ActionsCallback {
    private static final String TAG = MainFragment.class.getSimpleName();

    DialogsBox dialogBoxes;
    TvHomeActivity activity;
    /**
     * Servers of the selected protocol, sorted by name. filterAndSortServerList and the network
     * callback append to it without clearing, so it must be empty before they run; only
     * refreshServers clears it.
     */
    ArrayList<Server> serverList = null;
    SessionManager sessionManager;
    ServerListAdapter serverListAdapter;
    /**
     * homeListRow and settingListRow are built synchronously, while serverListRow stays null until
     * initServersRow runs after the delayed load.
     */
    ListRow homeListRow, serverListRow, settingListRow;
    /**
     * Null until setRows runs. After that, index 0 is the home row, 1 the server row and 2 the
     * settings row, and refreshServers, toggleConnectedState and setServerDetails read rows by
     * these indices.
     */
    private ArrayObjectAdapter mainRowsAdapter;

    /**
     * The order matters: init must run before loadRows because initHomeRow reads sessionManager
     * and passes activity to its presenter, and both are assigned in init.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupUIElements();
        init();
        loadRows();
        setupEventListeners();
    }

    /**
     * Registers this fragment as the activity's ActionsCallback, so connection and protocol events
     * reach it; the cast throws ClassCastException if the host is not a TvHomeActivity.
     */
    private void init() {
        dialogBoxes = new DialogsBox();
        sessionManager = new SessionManager(getContext());
        activity = (TvHomeActivity) getActivity();
        activity.setActionsCallback(this);
        serverList = new ArrayList<>();
        // The server row is built one second later on the main looper, so mainRowsAdapter stays
        // null and no adapter is set until then. The stored server list is used when present, and
        // the network is used only when it is null. Nothing is loaded once the fragment has left
        // its activity.
        new Handler().postDelayed(() -> {
            if (!isAdded()) return;
            if (sessionManager.getServerList() != null) {
                filterAndSortServerList((ArrayList<Server>) sessionManager.getServerList());
                initServersRow(serverList);
            } else {
                networkGetServersList();
            }
        }, 1000);
    }

    /**
     * Sorts the given list in place by name, then appends the servers whose protocol matches the
     * selected one, ignoring case, so a selected "udp" keeps a server marked "UDP". Because the
     * source is sorted first, serverList comes out in name order.
     */
    private void filterAndSortServerList(ArrayList<Server> allServers) {
        String protocol = sessionManager.getSelectedProtocol();
        Collections.sort(allServers, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));
        for (Server server : allServers) {
            if (server.getProtocol().equalsIgnoreCase(protocol)) {
                serverList.add(server);
            }
        }
    }

    private void setupEventListeners() {
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
        setOnItemViewClickedListener(new ItemViewClickedListener());

    }

    /**
     * Both connection callbacks only ask the home and server rows to rebind their cards; no data
     * changes here.
     */
    @Override
    public void onConnected() {
        toggleConnectedState();
    }

    @Override
    public void onDisconnected() {
        toggleConnectedState();
    }

    /**
     * Reloads the server row for the new protocol, clears the stored current server along with the
     * third home card, and switches back to the headers view. It expects mainRowsAdapter to be set
     * already, and any exception from the headers transition is only printed.
     */
    @Override
    public void onProtocolChanged() {
        refreshServers();
        setServerDetails(null);
        try {
            startHeadersTransition(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshServers() {
        ArrayList<Server> allServers = (ArrayList<Server>) sessionManager.getServerList();
        String protocol = sessionManager.getSelectedProtocol();
        // The list is cleared before refilling so that servers of the previously selected protocol
        // do not stay in the row. With no stored list the new protocol's list is fetched.
        serverList.clear();
        if (allServers == null) {
            networkGetServersList();
            return;
        }
        for (Server server : allServers) {
            if (server.getProtocol().equalsIgnoreCase(protocol)) {
                serverList.add(server);
            }
        }

        // Sorting happens after filtering here, the reverse of filterAndSortServerList, but both
        // give name order. The existing server row's adapter at index 1 is then emptied and
        // refilled, so the row and its presenter stay in place.
        Collections.sort(serverList, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));

        ((ArrayObjectAdapter) ((ListRow) mainRowsAdapter.get(1)).getAdapter()).clear();
        ((ArrayObjectAdapter) ((ListRow) mainRowsAdapter.get(1)).getAdapter()).addAll(0, serverList);

    }

    /**
     * The size check skips the call while no rows are attached. notifyArrayItemRangeChanged over
     * each adapter's full size makes every home and server card rebind through its presenter; the
     * settings row is left alone.
     */
    private void toggleConnectedState() {
        if (mainRowsAdapter != null && mainRowsAdapter.size() > 0) {
            ArrayObjectAdapter listRowAdapter = (ArrayObjectAdapter) ((ListRow) mainRowsAdapter.get(0)).getAdapter();
            listRowAdapter.notifyArrayItemRangeChanged(0, listRowAdapter.size());

            listRowAdapter = (ArrayObjectAdapter) ((ListRow) mainRowsAdapter.get(1)).getAdapter();
            listRowAdapter.notifyArrayItemRangeChanged(0, listRowAdapter.size());
        }
    }

    /**
     * getView is safe here because onActivityCreated runs after the view exists. Every header,
     * whatever its row, gets a new MainHeaderItemPresenter.
     */
    private void setupUIElements() {

        getView().setBackground(getResources().getDrawable(R.drawable.tv_home_bg));
        setBrandColor(getResources().getColor(R.color.fastlane_background));

        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object o) {
                return new MainHeaderItemPresenter();
            }
        });

    }

    /**
     * These rows are only stored in fields. Nothing is shown until initServersRow calls setRows.
     */
    private void loadRows() {
        initHomeRow();

        initSettingsRow();
    }

    /**
     * Turns off the default select dimming and shadows for all rows. A new adapter is built on
     * each call, replacing the whole row set, and the add order fixes the home, server, settings
     * indices used elsewhere.
     */
    private void setRows() {

        ListRowPresenter listRowPresenter = new ListRowPresenter() {
            @Override
            public boolean isUsingDefaultListSelectEffect() {
                return false;
            }
        };
        listRowPresenter.setShadowEnabled(false);
        mainRowsAdapter = new ArrayObjectAdapter(listRowPresenter);
        mainRowsAdapter.add(homeListRow);
        if (serverListRow != null)
            mainRowsAdapter.add(serverListRow);
        mainRowsAdapter.add(settingListRow);


        setAdapter(mainRowsAdapter);
    }


    /**
     * The home row holds three cards: Connect, Smart Connect, and at index 2 either the last
     * stored server or a placeholder BlockItem when none is stored. setServerDetails later
     * replaces that index-2 slot.
     */
    private void initHomeRow() {

        Server server = sessionManager.getServerObject();

        MainHeaderItem cardPresenterHeader = new MainHeaderItem(0, getString(R.string.home), R.drawable.nav_home_icon_state);
        ArrayObjectAdapter cardRowAdapter = new ArrayObjectAdapter(new HomeItemPresenter(activity));

        cardRowAdapter.add(new BlockItem(R.string.connect, getString(R.string.connect), R.drawable.ic_tv_connect));
        cardRowAdapter.add(new BlockItem(R.string.smart_connect, getString(R.string.smart_connect), R.drawable.ic_tv_server));
        if (server == null)
            cardRowAdapter.add(new BlockItem(R.string.recently_connected, getString(R.string.recently_connected), R.drawable.ic_tv_server));
        else
            cardRowAdapter.add(server);

        homeListRow = new ListRow(2131886255, cardPresenterHeader, cardRowAdapter);

    }

    /**
     * Each BlockItem uses a string resource id as its card id, and the click switch matches on
     * that same id.
     */
    private void initSettingsRow() {

        MainHeaderItem cardPresenterHeader = new MainHeaderItem(0, getString(R.string.settings), R.drawable.nav_settings_icon_state);
        ArrayObjectAdapter cardRowAdapter = new ArrayObjectAdapter(new HomeItemPresenter(activity));
        cardRowAdapter.add(new BlockItem(R.string.my_profile, getString(R.string.my_profile), R.drawable.tv_profile_icon_state));
        cardRowAdapter.add(new BlockItem(R.string.about_us, getString(R.string.about_us), R.drawable.tv_about_icon_state));
        cardRowAdapter.add(new BlockItem(R.string.select_protocol, getString(R.string.select_protocol), R.drawable.tv_select_protocol_icon_state));
        cardRowAdapter.add(new BlockItem(R.string.more_info, getString(R.string.more_info), R.drawable.tv_more_info_icon_state));

        settingListRow = new ListRow(2131886508, cardPresenterHeader, cardRowAdapter);

    }

    /**
     * Copies the servers into a new adapter, so later changes to the passed list are not seen by
     * this row. A null list gives an empty row. The row id given here is the one the click
     * listener checks to recognise server clicks.
     */
    private void initServersRow(ArrayList<Server> servers) {
        // A list that arrives after the fragment has left its activity is not shown.
        if (!isAdded()) return;

        MainHeaderItem cardPresenterHeader = new MainHeaderItem(0, getString(R.string.servers), R.drawable.nav_servers_icon_state);
        ArrayObjectAdapter cardRowAdapter = new ArrayObjectAdapter(new HomeItemPresenter(activity));
        if (servers != null) {
            for (Server server : servers) {
                cardRowAdapter.add(server);
            }
        }
        serverListRow = new ListRow(2131886504, cardPresenterHeader, cardRowAdapter);

        setRows();
    }

    /**
     * Opens the web screen with the URL and title as intent extras, then applies the custom open
     * and close animations.
     */
    private void openWebActivity(String url, String title) {
        Intent webActivity = new Intent(getActivity(), WebViwActivity.class);
        webActivity.putExtra("", url);
        webActivity.putExtra("title", title);
        startActivity(webActivity);
        getActivity().overridePendingTransition(R.anim.open_next, R.anim.close_main);

    }

    /**
     * Persists the server as the current one and puts it in the third home card, notifying from
     * index 2 so that card rebinds. Requires mainRowsAdapter to be set.
     */
    private void setServerDetails(Server server) {
        sessionManager.setServerObject(server);
        ArrayObjectAdapter cardRowAdapterMain = ((ArrayObjectAdapter) ((ListRow) mainRowsAdapter.get(0)).getAdapter());
        cardRowAdapterMain.replace(2, server);
        cardRowAdapterMain.notifyArrayItemRangeChanged(2, cardRowAdapterMain.size());
    }

    /**
     * Any click in the row whose id matches the server row is treated as a server pick; other
     * clicks are handled only when the item is a BlockItem. A Server shown in the home row's third
     * slot is neither, so clicking it does nothing.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
            // The cast relies on the server row holding only Server items, which initServersRow
            // and refreshServers keep true.
            if (row.getId() == 2131886504) {
                final Server server = (Server) item;
                setServerDetails(server);
                activity.onConnectClicked();
            } else if (item instanceof BlockItem) {
                BlockItem blockItem = (BlockItem) item;

                // Ids with no case, such as the recently-connected placeholder, fall through and
                // do nothing.
                switch (blockItem.getId()) {
                    case R.string.about_us:
                        openWebActivity("https://www.service.example/about?device=ios", getString(R.string.about));
                        break;
                    case R.string.connect:
                        activity.onConnectClicked();
                        break;
                    case R.string.my_profile:
                        ((TvHomeActivity) getActivity()).setFragment(new ProfileGuidedFragment(), true);
                        break;
                    case R.string.more_info:
                        ((TvHomeActivity) getActivity()).setFragment(new MoreInfoFragment(), true);
                        break;
                    case R.string.select_protocol:
                        ((TvHomeActivity) getActivity()).setFragment(new SelectProtocolFragment(), true);
                        break;

                    case R.string.auto_connect:
                        ((TvHomeActivity) getActivity()).setFragment(new SelectAutoConnectFragment(), true);
                        break;
                    // Smart Connect either connects straight away or first fetches a server; see
                    // makeSmartConnectRequest.
                    case R.string.smart_connect:
                        makeSmartConnectRequest();
                        break;
                }

            }
        }
    }

    private final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(
                Presenter.ViewHolder itemViewHolder,
                Object item,
                RowPresenter.ViewHolder rowViewHolder,
                Row row) {

        }
    }

    /**
     * Fetches the server list for the selected protocol, lowercased into the request path, under a
     * progress dialog. enqueue runs the call asynchronously, and Retrofit delivers the callbacks
     * on the Android main thread, where the rows are then built.
     */
    private void networkGetServersList() {
        String token = "Bearer " + new SessionManager(getContext()).getToken();
        dialogBoxes.showProgress(getActivity(), "", R.string.loading);
        try {
            String protocol = sessionManager.getSelectedProtocol();
            String protocolUrl = "https://api.service.example/v1/servers/" + protocol.toLowerCase();
            Call<ServerResponse> call = NetworkUtils.Companion.getAPIService().getServerList(protocolUrl, "android", token, 1);
            call.enqueue(new Callback<ServerResponse>() {
                @Override
                public void onResponse(Call<ServerResponse> call, Response<ServerResponse> response) {
                    ServerResponse serverResponse = response.body();
                    // In debug builds the parsed body is turned back into JSON with Gson and
                    // logged with four-space indentation; the JSONException path only prints the
                    // stack trace.
                    if (AppConstant.IS_DEBUG) {
                        Gson gson = new Gson();
                        String json = gson.toJson(serverResponse);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(json);
                            Log.d(TAG, "jsonObject: " + jsonObject.toString(4));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Only an error code of 0 counts as success. The progress dialog is hidden and
                    // the rows are attached on every path, including onFailure (with no servers).
                    if (serverResponse != null && serverResponse.getError() == 0) {
                        dialogBoxes.hideProgress();
                        // The full response list is sorted by name, and then only servers whose
                        // protocol matches the selected one, ignoring case, are appended to
                        // serverList.
                        Collections.sort(serverResponse.getServers(), new Comparator<Server>() {
                            @Override
                            public int compare(Server lhs, Server rhs) {
                                return lhs.getName().compareTo(rhs.getName());
                            }
                        });
                        for (Server server : serverResponse.getServers()) {
                            if (server.getProtocol().equalsIgnoreCase(protocol)) {
                                serverList.add(server);
                            }
                        }
                        initServersRow(serverList);
                    } else {
                        dialogBoxes.hideProgress();
                        initServersRow(serverList);
                    }
                }

                @Override
                public void onFailure(Call<ServerResponse> call, Throwable t) {
                    // With no response, the server row is still built from serverList as it
                    // stands, which is empty on the first load.
                    Log.e(TAG, "failure: " + t.getMessage());
                    dialogBoxes.hideProgress();
                    initServersRow(serverList);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }// end network request
    }

    /**
     * If the VPN is already connected, the host activity's connect action runs at once and no
     * server is requested. Otherwise one smart server for the selected protocol is fetched.
     */
    private void makeSmartConnectRequest() {

        if (activity.isVPNConnected()) {
            activity.onConnectClicked();
            return;
        }

        String token = "Bearer" + new SessionManager(getContext()).getToken();
        dialogBoxes.showProgress(getActivity(), "", R.string.loading);
        try {
            String smartUrl = "https://api.service.example/v1/servers/" + sessionManager.getSelectedProtocol().toLowerCase() + "/smart";
            Call<SmartServerResponse> call = NetworkUtils.Companion.getAPIService().getSmartServer(smartUrl, 1);
            call.enqueue(new Callback<SmartServerResponse>() {
                @Override
                public void onResponse(Call<SmartServerResponse> call, Response<SmartServerResponse> response) {
                    SmartServerResponse serverResponse = response.body();
                    if (AppConstant.IS_DEBUG) {
                        Gson gson = new Gson();
                        String json = gson.toJson(serverResponse);
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(json);
                            Log.d(TAG, "jsonObject: " + jsonObject.toString(4));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // On error code 0, the returned server becomes the current one, fills the
                    // third home card, and a connect is started. On any other code or on failure,
                    // only the progress dialog is hidden.
                    if (serverResponse != null && serverResponse.getError() == 0) {
                        dialogBoxes.hideProgress();
                        Server server = serverResponse.getServers();
                        sessionManager.setServerObject(server);
                        setServerDetails(server);
                        activity.onConnectClicked();
                    } else {
                        dialogBoxes.hideProgress();
                    }
                }

                @Override
                public void onFailure(Call<SmartServerResponse> call, Throwable t) {
                    Log.e(TAG, "failure: " + t.getMessage());
                    dialogBoxes.hideProgress();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }// end network request
    }


}
