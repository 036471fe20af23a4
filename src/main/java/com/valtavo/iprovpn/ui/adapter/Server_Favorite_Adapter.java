/*
 * Every bind reads the array by position, so the rows follow the JSONArray as it was passed in,
 * and the host must refresh the adapter after changing it. A bind fills the name and flag image
 * and attaches a click that reads the row's id.
 */
package com.valtavo.iprovpn.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valtavo.iprovpn.Network.OnItemClickListener;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the user's favourite servers (server JSON objects as the server list returns them).
 * Tapping a row calls the host's OnItemClickListener with the server id and the user's tunnel
 * token, which is what the favourite request needs.
 */
public class Server_Favorite_Adapter extends RecyclerView.Adapter<Server_Favorite_Adapter.FavoriteView> {
    Context context;
    /**
     * Each element is a server JSON object read by its name, flag_icon and id keys.
     */
    JSONArray jsonArray;

    public Server_Favorite_Adapter(Context context, JSONArray jsonArray, String val) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    @NonNull
    @Override
    public FavoriteView onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_server_favorite, parent, false);
        return new FavoriteView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteView holder, int position) {
        try {
            // The name is set before the flag is read, so a row with a missing flag_icon still
            // shows its name, and the JSONException is only logged. Double quotes are stripped
            // from flag_icon before it is added to the flag path.
            holder.name.setText(jsonArray.getJSONObject(position).getString("name"));
            // Same flag location as ServerAdapter.
            Glide.with(context).load("https://assets.serverlist.example/storage/uploads/flag/" + jsonArray.getJSONObject(position).getString("flag_icon").replaceAll("\"", "")).into(holder.flag);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The context must be an activity that implements OnItemClickListener, or the cast fails
        // when a row is tapped. The token is read from the session at tap time, not at bind time.
        holder.itemView.setOnClickListener(v -> {
            try {
                ((OnItemClickListener) context).onRecyclerItemClick(jsonArray.getJSONObject(position).getInt("id"), context, new SessionManager(context).gettunneltoken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public int getItemCount() {
        // There is one row per array element, so an empty array shows no rows.
        return jsonArray.length();
    }

    public class FavoriteView extends RecyclerView.ViewHolder {
        TextView name;
        ImageView flag;

        public FavoriteView(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.fav_server_name);
            flag = itemView.findViewById(R.id.fav_server_flag);
        }
    }
}
