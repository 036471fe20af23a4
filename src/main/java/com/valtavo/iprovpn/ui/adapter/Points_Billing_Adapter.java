/*
 * Shows a flat list of feature points, one row per object in a JSONArray, and writes that object's
 * "points" string into the row's text view. PackagesAdapter builds this array from a comma-split
 * description, giving every element a "points" key.
 */
package com.valtavo.iprovpn.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;

public class Points_Billing_Adapter extends RecyclerView.Adapter<Points_Billing_Adapter.AnswerView> {
    Answers_Adapter answers_adapter;
    JSONArray jsonArray;
    Context context;
    SessionManager sessionManager;
    LayoutInflater inflater;

    /**
     * The array is kept as passed; the item count follows its length on each layout.
     */
    public Points_Billing_Adapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    @NonNull
    @Override
    public AnswerView onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        inflater = LayoutInflater.from(viewGroup.getContext());
        // The view is inflated unattached, and RecyclerView adds it to the list itself.
        View view = inflater.inflate(R.layout.billing_point, null);

        return new AnswerView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AnswerView answerView, int position) {
        try {
            // If an element lacks "points", the exception is printed and the row keeps its
            // previous text.
            answerView.textView.setText(jsonArray.getJSONObject(position).getString("points"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    public class AnswerView extends RecyclerView.ViewHolder {
        TextView textView;

        public AnswerView(@NonNull View itemView) {
            super(itemView);
            // The text view is found once, when the holder is created.
            textView = itemView.findViewById(R.id.tvDesc);
        }
    }
}
