/*
 * Shows one row per object in a JSONArray and writes that object's "title" into the row's question
 * text. The count comes from jsonArray.length() and binding reads the object at the same index, so
 * the array's size must not change without the adapter being notified.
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

public class Answers_Adapter extends RecyclerView.Adapter<Answers_Adapter.AnswerView> {
    Answers_Adapter answers_adapter;
    JSONArray jsonArray;
    Context context;
    SessionManager sessionManager;
    LayoutInflater inflater;

    /**
     * The array is kept as passed, so later edits to it appear on the next bind.
     */
    public Answers_Adapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    @NonNull
    @Override
    public AnswerView onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.layout_answers_faq, null);

        return new AnswerView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AnswerView answerView, int position) {
        try {
            // If the element is not an object or has no "title", the JSONException is printed and
            // the row keeps whatever text the recycled holder showed before.
            answerView.textView.setText(jsonArray.getJSONObject(position).getString("title"));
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
        RecyclerView faq_answers;

        /**
         * The question text view is found once per holder and reused on every bind.
         */
        public AnswerView(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.question);
            faq_answers = itemView.findViewById(R.id.faq_answers);
        }
    }
}
