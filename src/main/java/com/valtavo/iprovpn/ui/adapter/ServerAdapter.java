/*
 * Binds a JSON array of server records to a RecyclerView list and turns a tap on a row into a
 * server choice. The constructor keeps the context, the array and a filter word. onBindViewHolder
 * fills or collapses each row according to that filter and shows favourite icons only when a user
 * is logged in. Tapping the radio button or the row logs an analytics event, then stores the
 * chosen server, opens billing or shows a login dialog, based on the login state, the row's
 * is_premium value and the subscription. The favourite icons call pushfav or unpushfav, which send
 * a Retrofit request and swap the icons when it succeeds, using the shared pd and pos fields along
 * the way.
 */
package com.valtavo.iprovpn.ui.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.valtavo.iprovpn.Network.Api;
import com.valtavo.iprovpn.Network.Common;
import com.valtavo.iprovpn.Network.Constants;
import com.valtavo.iprovpn.Network.FirebaseEvents;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.ui.activity.BillingActivity;
import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_Login_Activity;
import com.valtavo.iprovpn.ui.activity.Tunnel_TvHomeActivity;
import com.valtavo.iprovpn.ui.activity.Tuunel_Signup_Activity;
import com.valtavo.iprovpn.utils.SessionManager;
import com.valtavo.iprovpn.utils.StaticMethods;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The click paths cast context to Activity to call finish and StaticMethods.isTV, so the adapter
 * must be built with an Activity for selection to work.
 */
public class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ServerView> {
    /**
     * Used for inflating the dialog, for Glide, for SessionManager, and for starting activities.
     */
    Context context;
    /**
     * Each element is read by key: id, name, is_premium, is_favourite, flag_icon and ip_address.
     * The reference is stored as given, so changes made elsewhere to the same array show up on the
     * next bind.
     */
    JSONArray jsonArray;
    LayoutInflater inflater;
    /**
     * Compared with equals in onBindViewHolder, which catches only JSONException, so this must not
     * be null.
     */
    String filter;
    /**
     * Replaced with a new instance on every bind and on every click, so no state depends on
     * keeping the old one.
     */
    SessionManager sessionManager;
    /**
     * One field serves pushfav and unpushfav. Each call replaces it, and every callback dismisses
     * whichever dialog the field holds when the callback runs.
     */
    ProgressDialog pd;
    /**
     * Starts at -1. The favourite handlers set it to the tapped row's position before passing it
     * on as clickedPosition.
     */
    int pos = -1;
    FirebaseAnalytics firebaseAnalytics;

    /**
     * Only stores references. sessionManager and firebaseAnalytics are created later, when a row
     * is bound or clicked.
     */
    public ServerAdapter(Context context, JSONArray jsonArray, String filter) {
        this.context = context;
        this.filter = filter;
        this.jsonArray = jsonArray;
    }


    @NonNull
    @Override
    public ServerView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        inflater = LayoutInflater.from(parent.getContext());
        // The layout is inflated with a null root, so its root layout params are not applied here.
        // onBindViewHolder sets MATCH_PARENT by WRAP_CONTENT params on every bind instead.
        View view = inflater.inflate(R.layout.server_list_layout, null);
        return new ServerView(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the RecyclerView default of 0 for every position, so all rows share the single
        // view type built in onCreateViewHolder.
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull ServerView holder, int position) {
        try {
            sessionManager = new SessionManager(context);

            // Favourite icons appear only for logged-in users. is_favourite 0 shows the outline
            // icon (un_fav), and any other value shows the filled one (fav). For a logged-out user
            // both stay hidden, so their click handlers below cannot be reached.
            if (sessionManager.getLoggedin()) {
                if (jsonArray.getJSONObject(position).getInt("is_favourite") == 0) {
                    holder.un_fav.setVisibility(View.VISIBLE);
                    holder.fav.setVisibility(View.GONE);

                } else {
                    holder.un_fav.setVisibility(View.GONE);
                    holder.fav.setVisibility(View.VISIBLE);

                }
            } else {
                holder.un_fav.setVisibility(View.GONE);
                holder.fav.setVisibility(View.GONE);

            }


            // The filter string chooses the rows. "All" shows every row, "Free" shows only rows
            // with is_premium 0, and "Premium" shows only rows with is_premium 1. Any other value
            // sets no name, badge or flag for the row. A reused row that was collapsed for a
            // filtered-out server is shown again first.
            holder.itemView.setVisibility(View.VISIBLE);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (filter.equals("All")) {
                holder.textView.setText(jsonArray.getJSONObject(position).getString("name"));

                // Only 0 counts as free for the badge. A value of 2, for example, gets the rank
                // badge under "All", yet it matches neither the "Free" test (== 0) nor the
                // "Premium" test (== 1).
                if (jsonArray.getJSONObject(position).getInt("is_premium") == 0) {
                    holder.rank.setImageResource(R.drawable.free);

                } else {
                    holder.rank.setImageResource(R.drawable.rank);

                }
                // Appends flag_icon, with any double-quote characters removed, to a fixed base
                // URL. Glide then loads the image into the flag view asynchronously.
                Glide.with(context).load("https://assets.serverlist.example/storage/uploads/flag/" + jsonArray.getJSONObject(position).getString("flag_icon").replaceAll("\"", "")).into(holder.flag);


            } else if (filter.equals("Free")) {
                if (jsonArray.getJSONObject(position).getInt("is_premium") == 0) {

                    holder.textView.setText(jsonArray.getJSONObject(position).getString("name"));


                    // Inside this branch is_premium is already 0, so the free badge is the one
                    // that gets set.
                    if (jsonArray.getJSONObject(position).getInt("is_premium") == 0) {
                        holder.rank.setImageResource(R.drawable.free);

                    } else {
                        holder.rank.setImageResource(R.drawable.rank);

                    }

                    Glide.with(context).load("https://assets.serverlist.example/storage/uploads/flag/" + jsonArray.getJSONObject(position).getString("flag_icon").replaceAll("\"", "")).into(holder.flag);

                } else {
                    // Collapsing needs both steps: GONE hides the row, and the 0 by 0 params
                    // remove its space. getItemCount still counts the row.
                    holder.itemView.setVisibility(View.GONE); /// HIDE VIEW
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                }

            } else if (filter.equals("Premium")) {
                if (jsonArray.getJSONObject(position).getInt("is_premium") == 1) {
                    holder.textView.setText(jsonArray.getJSONObject(position).getString("name"));

                    // Inside this branch is_premium is already 1, so the rank badge is the one
                    // that gets set.
                    if (jsonArray.getJSONObject(position).getInt("is_premium") == 0) {
                        holder.rank.setImageResource(R.drawable.free);

                    } else {
                        holder.rank.setImageResource(R.drawable.rank);

                    }

                    Glide.with(context).load("https://assets.serverlist.example/storage/uploads/flag/" + jsonArray.getJSONObject(position).getString("flag_icon").replaceAll("\"", "")).into(holder.flag);

                } else {

                    holder.itemView.setVisibility(View.GONE); /// HIDE VIEW
                    holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(0, 0));
                }
            }

            // Same selection flow as the row click below, but without the Constants.User_view
            // call.
            holder.radio_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        sessionManager = new SessionManager(context);

                        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

                        // Analytics uses "Not Login" as the user label when no email is stored,
                        // and the email otherwise. The id and is_premium values are read with
                        // getString, so numbers are sent as text.
                        if (sessionManager.getEmail() == null) {
                            FirebaseEvents.select_server(firebaseAnalytics,
                                    jsonArray.getJSONObject(position).getString("id"),
                                    "Not Login",
                                    jsonArray.getJSONObject(position).getString("name"),
                                    jsonArray.getJSONObject(position).getString("is_premium"));
                        } else {
                            FirebaseEvents.select_server(firebaseAnalytics,
                                    jsonArray.getJSONObject(position).getString("id"),
                                    sessionManager.getEmail(),
                                    jsonArray.getJSONObject(position).getString("name"),
                                    jsonArray.getJSONObject(position).getString("is_premium"));
                        }
                        // Outcomes: logged in and is_premium 0 selects the server. Logged in,
                        // premium and subscribed also selects it. Logged in, premium and not
                        // subscribed opens BillingActivity. Logged out with is_premium 1 shows the
                        // dialog, and logged out with any other value selects. A logged-out tap on
                        // is_premium 2, for example, selects the server directly.
                        Boolean is_login = sessionManager.getLoggedin();
                        if (is_login) {
                            if (jsonArray.getJSONObject(position).getInt("is_premium") == 0) {
                                // Selection writes the IP and the whole server object to the
                                // session and to the static Constants.jsonObject. Both writes
                                // happen before the next activity starts and before this one
                                // finishes.
                                sessionManager.setipaddress(jsonArray.getJSONObject(position).getString("ip_address"));

                                Constants.jsonObject = jsonArray.getJSONObject(position);
                                sessionManager.setserverobject(jsonArray.getJSONObject(position));
                                // Chooses the TV home screen or the phone home screen. Either way
                                // the intent carries the extra "server" = "server", and the
                                // current Activity is finished.
                                if (StaticMethods.isTV((Activity) context)) {
                                    Intent intent = new Intent(context, Tunnel_TvHomeActivity.class);
                                    intent.putExtra("server", "server");
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                } else {
                                    Intent intent = new Intent(context, HomeActivity.class);
                                    intent.putExtra("server", "server");
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                }
                            } else {
                                Boolean isSubs = sessionManager.getSubscription();
                                if (isSubs) {
                                    sessionManager = new SessionManager(context);
                                    sessionManager.setipaddress(jsonArray.getJSONObject(position).getString("ip_address"));

                                    Constants.jsonObject = jsonArray.getJSONObject(position);
                                    sessionManager.setserverobject(jsonArray.getJSONObject(position));
                                    if (StaticMethods.isTV((Activity) context)) {
                                        Intent intent = new Intent(context, Tunnel_TvHomeActivity.class);
                                        intent.putExtra("server", "server");
                                        context.startActivity(intent);
                                        ((Activity) context).finish();
                                    } else {
                                        Intent intent = new Intent(context, HomeActivity.class);
                                        intent.putExtra("server", "server");
                                        context.startActivity(intent);
                                        ((Activity) context).finish();
                                    }
                                } else {
                                    // finish is not called here, so the list screen stays behind
                                    // BillingActivity on the back stack.
                                    context.startActivity(new Intent(context, BillingActivity.class));
                                }
                            }
                        } else {
                            if (jsonArray.getJSONObject(position).getInt("is_premium") == 1) {
                                // The dialog is not cancelable, so back or an outside tap does not
                                // close it. Only the cancel icon, login or sign-up dismiss it.
                                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_sub, null);
                                // getWindow is non-null because create() has already been called.
                                // The transparent background leaves only the inflated layout
                                // visible.
                                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                alertDialog.setCancelable(false);

                                Button btn_login = dialogView.findViewById(R.id.btn_login);
                                Button btn_sign = dialogView.findViewById(R.id.btn_sign);
                                ImageView cancel = dialogView.findViewById(R.id.cancel);
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        alertDialog.dismiss();

                                    }
                                });
                                btn_login.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                        // Login and sign-up are started without finishing the list
                                        // screen, unlike a server selection.
                                        context.startActivity(new Intent(context, Tunnel_Login_Activity.class));
                                    }
                                });
                                btn_sign.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                        context.startActivity(new Intent(context, Tuunel_Signup_Activity.class));
                                    }
                                });

                                alertDialog.setView(dialogView);
                                alertDialog.show();
                            } else {
                                sessionManager = new SessionManager(context);

                                sessionManager.setipaddress(jsonArray.getJSONObject(position).getString("ip_address"));

                                Constants.jsonObject = jsonArray.getJSONObject(position);
                                sessionManager.setserverobject(jsonArray.getJSONObject(position));
                                if (StaticMethods.isTV((Activity) context)) {
                                    Intent intent = new Intent(context, Tunnel_TvHomeActivity.class);
                                    intent.putExtra("server", "server");
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                } else {
                                    Intent intent = new Intent(context, HomeActivity.class);
                                    intent.putExtra("server", "server");
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // If a key is missing, the steps before it (such as the analytics event)
                        // have already run, and the steps after it, including navigation, are
                        // skipped.
                        e.printStackTrace();
                    }
                }
            });
            // Row tap handler. It records a Constants.User_view event with the server's name and
            // id after the analytics event, then applies the same login, premium and subscription
            // rules as the radio button.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        sessionManager = new SessionManager(context);

                        firebaseAnalytics = FirebaseAnalytics.getInstance(context);

                        if (sessionManager.getEmail() == null) {
                            FirebaseEvents.select_server(firebaseAnalytics,
                                    jsonArray.getJSONObject(position).getString("id"),
                                    "Not Login",
                                    jsonArray.getJSONObject(position).getString("name"),
                                    jsonArray.getJSONObject(position).getString("is_premium"));
                        } else {
                            FirebaseEvents.select_server(firebaseAnalytics,
                                    jsonArray.getJSONObject(position).getString("id"),
                                    sessionManager.getEmail(),
                                    jsonArray.getJSONObject(position).getString("name"),
                                    jsonArray.getJSONObject(position).getString("is_premium"));

                        }
                        Constants.User_view(context,
                                "user_devices", "location_screen",
                                sessionManager.get_actor_id(), "location_screen", 8,
                                "Clicked on Server " + jsonArray.getJSONObject(position).getString("name"), "",
                                jsonArray.getJSONObject(position).getString("id"));

                        Boolean is_login = sessionManager.getLoggedin();
                        if (is_login) {
                            if (jsonArray.getJSONObject(position).getInt("is_premium") == 0) {
                                sessionManager.setipaddress(jsonArray.getJSONObject(position).getString("ip_address"));

                                Constants.jsonObject = jsonArray.getJSONObject(position);
                                sessionManager.setserverobject(jsonArray.getJSONObject(position));
                                if (StaticMethods.isTV((Activity) context)) {
                                    Intent intent = new Intent(context, Tunnel_TvHomeActivity.class);
                                    intent.putExtra("server", "server");
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                } else {
                                    Intent intent = new Intent(context, HomeActivity.class);
                                    intent.putExtra("server", "server");
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                }
                            } else {
                                Boolean isSubs = sessionManager.getSubscription();
                                if (isSubs) {
                                    sessionManager = new SessionManager(context);
                                    // The server object and IP are stored in a different order
                                    // here than in the other branches. Both are still written
                                    // before navigation.
                                    sessionManager.setserverobject(jsonArray.getJSONObject(position));

                                    sessionManager.setipaddress(jsonArray.getJSONObject(position).getString("ip_address"));

                                    Constants.jsonObject = jsonArray.getJSONObject(position);

                                    if (StaticMethods.isTV((Activity) context)) {
                                        Intent intent = new Intent(context, Tunnel_TvHomeActivity.class);
                                        intent.putExtra("server", "server");
                                        context.startActivity(intent);
                                        ((Activity) context).finish();
                                    } else {
                                        Intent intent = new Intent(context, HomeActivity.class);
                                        intent.putExtra("server", "server");
                                        context.startActivity(intent);
                                        ((Activity) context).finish();
                                    }
                                } else {
                                    context.startActivity(new Intent(context, BillingActivity.class));
                                }
                            }
                        } else {
                            if (jsonArray.getJSONObject(position).getInt("is_premium") == 1) {
                                final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                                View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_sub, null);
                                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                                alertDialog.setCancelable(false);

                                Button btn_login = dialogView.findViewById(R.id.btn_login);
                                Button btn_sign = dialogView.findViewById(R.id.btn_sign);
                                ImageView cancel = dialogView.findViewById(R.id.cancel);
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        alertDialog.dismiss();

                                    }
                                });
                                btn_login.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                        context.startActivity(new Intent(context, Tunnel_Login_Activity.class));
                                    }
                                });
                                btn_sign.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        alertDialog.dismiss();
                                        context.startActivity(new Intent(context, Tuunel_Signup_Activity.class));
                                    }
                                });

                                alertDialog.setView(dialogView);
                                alertDialog.show();
                            } else {
                                sessionManager = new SessionManager(context);

                                sessionManager.setipaddress(jsonArray.getJSONObject(position).getString("ip_address"));

                                Constants.jsonObject = jsonArray.getJSONObject(position);
                                sessionManager.setserverobject(jsonArray.getJSONObject(position));
                                if (StaticMethods.isTV((Activity) context)) {
                                    Intent intent = new Intent(context, Tunnel_TvHomeActivity.class);
                                    intent.putExtra("server", "server");
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                } else {
                                    Intent intent = new Intent(context, HomeActivity.class);
                                    intent.putExtra("server", "server");
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (JSONException e) {
            // A JSON error here leaves the row partly filled, and any click listener after the
            // failing read is not attached for this bind.
            e.printStackTrace();
        }

        // Set outside the try block, so the favourite handlers are attached even when reading the
        // row's JSON failed.
        holder.un_fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // pos is assigned position just before the check, so the condition holds and
                // pushfav gets equal clickedPosition and rowPosition.
                pos = position;
                if (position == pos) {
                    sessionManager = new SessionManager(context);
                    try {
                        // The id is read with getInt here, while the analytics calls read the same
                        // key as a string. The token comes from SessionManager.gettunneltoken.
                        pushfav(context, jsonArray.getJSONObject(position).getInt("id"), sessionManager.gettunneltoken(), pos, position,
                                holder.fav, holder.un_fav);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // The filled icon routes to unpushfav, which on success shows the outline icon again.
        holder.fav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                pos = position;
                if (position == pos) {
                    sessionManager = new SessionManager(context);

                    try {
                        unpushfav(context, jsonArray.getJSONObject(position).getInt("id"), sessionManager.gettunneltoken(), pos, position,
                                holder.fav, holder.un_fav);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        // Counts every element, including rows that the filter collapses to zero size.
        return jsonArray.length();
    }

    /**
     * ServerView holds a single row's views. The name, flag and rank views are looked up through
     * the com.valtavo.tunnelghost R class, and the rest through this package's R class.
     */
    public class ServerView extends RecyclerView.ViewHolder {

        TextView textView;
        ImageView flag;
        RadioButton radio_btn;
        ImageView rank;
        TextView txt_status;
        ImageView un_fav, fav;
        LinearLayout layout_status;

        public ServerView(@NonNull View itemView) {

            super(itemView);

            textView = itemView.findViewById(com.valtavo.tunnelghost.R.id.servername);
            flag = itemView.findViewById(com.valtavo.tunnelghost.R.id.flag);
            radio_btn = itemView.findViewById(R.id.radio_btn);
            txt_status = itemView.findViewById(R.id.txt_status);
            rank = itemView.findViewById(com.valtavo.tunnelghost.R.id.rank);
            un_fav = itemView.findViewById(R.id.un_fav);
            fav = itemView.findViewById(R.id.fav);
            layout_status = itemView.findViewById(R.id.layout_status);

        }
    }

    /**
     * Shows a non-cancelable progress dialog, then sends an asynchronous request with the token as
     * a Bearer header and the server id. On success it swaps the two icons passed in and shows the
     * response's "message" in a toast. An unsuccessful response or a failure only dismisses the
     * dialog.
     */
    public void pushfav(Context context, int id, String token, int clickedPosition, int rowPosition, ImageView img_fav, ImageView img_unfav) {

        if (Common.isNetworkAvailable(context)) {
            pd = new ProgressDialog(context);
            pd.show();
            pd.setMessage("Please wait");
            pd.setCancelable(false);

            FirebaseInstanceId.getInstance().getToken();


            // The header value is "Bearer " followed by the token. A null token becomes the text
            // "Bearer null".
            Call<ResponseBody> call = Api.getClient().pushFav("Bearer " + token, id);

            // The callback is a raw Callback, so the body is cast to ResponseBody before it is
            // read.
            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {

                    try {

                        if (response.isSuccessful()) {
                            pd.dismiss();


                            // string() reads the whole body once. It can throw IOException, which
                            // the outer catch handles after the dialog is already dismissed.
                            String responseData = ((ResponseBody) response.body()).string();
                            try {
                                JSONObject jsonObject = new JSONObject(responseData);


                                // clickedPosition and rowPosition both come from the same
                                // position, so the filled icon is the one made visible after a
                                // successful call.
                                if (clickedPosition == rowPosition) {
                                    img_fav.setVisibility(View.VISIBLE);
                                    img_unfav.setVisibility(View.GONE);


                                } else {
                                    img_fav.setVisibility(View.GONE);
                                    img_unfav.setVisibility(View.VISIBLE);


                                }


                                // If "message" is missing, a JSONException is printed and no toast
                                // appears, but the icons have already been swapped.
                                Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        } else {
                            pd.dismiss();
                            // The error body is read and dropped. The icons stay as they were and
                            // no message is shown.
                            response.errorBody().string();

                        }


                    } catch (IOException ex) {
                        // Dismisses the dialog again. An earlier dismiss may already have run on
                        // the success path.
                        pd.dismiss();

                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    // On a transport failure only the dialog closes. The icons and the stored
                    // favourite state are unchanged.
                    pd.dismiss();

                }
            });
        } else {
            // Offline: no dialog and no request, only a toast.
            Toast.makeText(context, "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirrors pushfav with the icon outcome reversed. When the two positions are equal, a
     * successful response hides the filled icon and shows the outline one.
     */
    public void unpushfav(Context context, int id, String token, int clickedPosition, int rowPosition, ImageView img_fav, ImageView img_unfav) {

        if (Common.isNetworkAvailable(context)) {
            pd = new ProgressDialog(context);
            pd.show();
            pd.setMessage("Please wait");
            pd.setCancelable(false);

            FirebaseInstanceId.getInstance().getToken();


            Call<ResponseBody> call = Api.getClient().pushFav("Bearer " + token, id);

            call.enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {

                    try {

                        if (response.isSuccessful()) {
                            pd.dismiss();


                            // Reads the whole body once. If the text is not valid JSON, the icons
                            // stay unchanged and no toast appears.
                            String responseData = ((ResponseBody) response.body()).string();
                            try {
                                JSONObject jsonObject = new JSONObject(responseData);

                                if (clickedPosition == rowPosition) {
                                    img_fav.setVisibility(View.GONE);
                                    img_unfav.setVisibility(View.VISIBLE);


                                } else {
                                    img_fav.setVisibility(View.VISIBLE);
                                    img_unfav.setVisibility(View.GONE);


                                }


                                // Shows the server's "message" text only after the icons have been
                                // swapped.
                                Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        } else {

                            pd.dismiss();

                            // Non-success: the error body is read and discarded, with no toast and
                            // no icon change.
                            response.errorBody().string();


                        }


                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call call, Throwable t) {
                    // Closes the progress dialog on a transport failure and leaves both icons as
                    // they were.
                    pd.dismiss();
                }
            });
        } else {
            // Offline: only a toast is shown and no request is made.
            Toast.makeText(context, "No Internet Connection!", Toast.LENGTH_SHORT).show();
        }
    }

}
