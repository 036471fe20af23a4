/*
 * Lists servers with their name, a flag image and a star showing favourite state, and reports taps
 * through one OnClickListener. onBindViewHolder reads the Server at each position. The holder
 * wires both the whole row and the star to report the holder's current layout position, so the
 * listener maps that position back to the list it supplied. The listener can be set at any time,
 * because each click checks it for null when it happens.
 */
package com.valtavo.iprovpn.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.model.Server;

import java.util.List;

public class FavListAdapter extends RecyclerView.Adapter<FavListAdapter.ViewHolder> {
    /**
     * The caller's list is kept by reference, so the caller must notify the adapter after changing
     * it.
     */
    private List<Server> serverList = null;
    public OnClickListener onClickListener;
    public View view;
    ViewHolder viewHolder;

    public FavListAdapter(List<Server> serverList) {
        this.serverList = serverList;
    }

    @Override
    public FavListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view and viewHolder fields hold only the most recently created row.
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_fav_server, parent, false);
        viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Server server = serverList.get(position);
        holder.title.setText(server.getName());

        // The flag is loaded only for a non-null, non-empty address; otherwise ivCountry keeps the
        // image from the holder's previous binding.
        if (server.getFlag() != null && !server.getFlag().equals(""))
            Picasso.get().load(server.getFlag()).into(holder.ivCountry);

        // Both branches set a drawable, so a recycled row never shows a stale star.
        if (server.getIsFavourited()) {
            holder.ivStar.setImageDrawable(holder.ivStar.getContext().getResources().getDrawable(R.drawable.ic_star_selected));
        } else {
            holder.ivStar.setImageDrawable(holder.ivStar.getContext().getResources().getDrawable(R.drawable.ic_star_unslected));
        }


    }

    @Override
    public int getItemCount() {
        return serverList.size();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public ImageView ivCountry;
        public ImageView ivStar;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.vpn_name);
            ivCountry = itemView.findViewById(com.valtavo.tunnelghost.R.id.ivCountry);
            ivStar = itemView.findViewById(R.id.star);

            // getLayoutPosition is read at click time, not captured at bind time, so it still
            // matches after rows move.
            itemView.setOnClickListener(v -> {
                if (onClickListener != null) {
                    onClickListener.onItemClicked(getLayoutPosition());
                }
            });

            // The star has its own listener, so a tap on it reports onStarClicked instead of
            // onItemClicked.
            ivStar.setOnClickListener(v -> {
                if (onClickListener != null)
                    onClickListener.onStarClicked(getLayoutPosition());
            });
        }
    }

    /**
     * Callers receive positions rather than servers and must index serverList to find the item.
     */
    public interface OnClickListener {
        void onItemClicked(int position);

        void onStarClicked(int position);
    }
}
