/*
 * Displays a fixed list of rows in a RecyclerView from parallel arrays: data gives each row's
 * heading and sub_data its sub-heading. getItemCount takes the row count from data alone.
 * ServerView looks up the row's views once, when the holder is created, and onBindViewHolder then
 * copies the array entries at the bound position into them.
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

import org.json.JSONArray;

public class Ad_adapter extends RecyclerView.Adapter<Ad_adapter.ServerView> {
    String[] data;
    String[] sub_data;
    int[] images;
    FirebaseAnalytics firebaseAnalytics;
    Context context;
    String val;
    JSONArray jsonArray;
    SessionManager sessionManager;
    LayoutInflater inflater;

    /**
     * The arrays are stored as passed. sub_data must have at least as many entries as data,
     * because binding indexes it with every position below data.length; with data of 3 and
     * sub_data of 2, binding position 2 throws ArrayIndexOutOfBoundsException.
     */
    public Ad_adapter(Context context, String[] data, String[] sub_data, int[] images) {
        this.context = context;
        this.data = data;
        this.sub_data = sub_data;
        this.images = images;
    }


    /**
     * Delegating to the default gives every row the same view type, so all holders share one
     * layout.
     */
    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @NonNull
    @Override
    public ServerView onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        inflater = LayoutInflater.from(viewGroup.getContext());
        // The view is inflated unattached; RecyclerView adds the returned view to the list itself.
        View view = inflater.inflate(R.layout.ad_content_layout, null);
        return new ServerView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ServerView serverView, final int pos) {
        // Both texts are set on every bind, so a recycled holder never keeps the previous row's
        // words.
        serverView.textView.setText(data[pos]);
        serverView.sub_heading.setText(sub_data[pos]);
    }

    @Override
    public int getItemCount() {
        // An empty data array yields an empty list.
        return data.length;
    }


    public class ServerView extends RecyclerView.ViewHolder {
        TextView textView;
        TextView sub_heading;
        ImageView ad_image;


        /**
         * The three lookups run once per holder rather than on every bind.
         */
        public ServerView(@NonNull View itemView) {
            super(itemView);

            this.textView = itemView.findViewById(R.id.heading);
            this.sub_heading = itemView.findViewById(R.id.sub_heading);
            this.ad_image = itemView.findViewById(R.id.ad_image);
        }
    }
}
