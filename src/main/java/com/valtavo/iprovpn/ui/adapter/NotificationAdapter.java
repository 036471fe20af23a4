/*
 * Shows one row per object in a JSONArray and writes that object's "description" into the row's
 * text view. getItemCount and onBindViewHolder both index the same array, so they stay aligned as
 * long as the array is unchanged. ServerView looks up the layout's views once, for each holder.
 */
package com.valtavo.iprovpn.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ServerView> {
    JSONArray jsonArray;
    Context context;
    LayoutInflater inflater;
    SessionManager sessionManager;
    String[] text;

    /**
     * The array is stored as passed, so edits made to it later appear on the next bind.
     */
    public NotificationAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    @NonNull
    @Override
    public ServerView onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.notification_layout, null);

        return new ServerView(view);
    }


    @Override
    public void onBindViewHolder(@NonNull ServerView serverView, int position) {

        try {
            // A missing "description" or a non-object element throws JSONException; the exception
            // is printed and the row keeps the text from its previous binding.
            serverView.textView.setText(jsonArray.getJSONObject(position).getString("description"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    public class ServerView extends RecyclerView.ViewHolder {
        TextView textView;
        RadioButton radio_btn;
        ImageView flag;

        /**
         * The views are looked up once, when the holder is created, so binding only sets values.
         */
        public ServerView(@NonNull View itemView) {
            super(itemView);

            this.textView = itemView.findViewById(com.valtavo.tunnelghost.R.id.servername);
            this.flag = itemView.findViewById(com.valtavo.tunnelghost.R.id.flag);
            this.radio_btn = itemView.findViewById(R.id.radio_btn);
        }
    }


}
