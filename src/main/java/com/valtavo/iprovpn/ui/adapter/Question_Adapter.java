/*
 * Shows FAQ entries as an accordion. Each row shows its "title" and holds its "description" in an
 * answer section that is visible only for the row whose position equals pos. Tapping a question
 * header stores that position and rebinds every row, so opening one entry closes whichever was
 * open before. pos starts at -1, so every answer is hidden at first.
 */
package com.valtavo.iprovpn.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;

public class Question_Adapter extends RecyclerView.Adapter<Question_Adapter.QuestionView> {
    JSONArray jsonArray;
    Context context;
    Answers_Adapter answers_adapter;
    SessionManager sessionManager;
    LayoutInflater inflater;
    /**
     * Holds the position of the single expanded entry; -1 means none is expanded.
     */
    int pos = -1;

    public Question_Adapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    @NonNull
    @Override
    public QuestionView onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.layout_faq_questions, null);

        return new QuestionView(view);
    }

    @Override
    public void onBindViewHolder(@NonNull QuestionView questionView, final int position) {
        try {
            questionView.textView.setText(jsonArray.getJSONObject(position).getString("title"));
            questionView.answers.setText(jsonArray.getJSONObject(position).getString("description"));

            // The listener captures the bound position. Tapping the open question sets pos to the
            // same value, so it stays open rather than toggling shut.
            questionView.layout_question.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pos = position;
                    // A full rebind is needed because collapsing the previous entry changes a
                    // different row.
                    notifyDataSetChanged();
                }
            });

            // Both branches set visibility, so a recycled holder never shows another entry's
            // answer.
            if (pos == position) {
                questionView.layout_answer.setVisibility(View.VISIBLE);
            } else {
                questionView.layout_answer.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // If "title" or "description" is missing, the listener and visibility steps are
            // skipped, and the holder keeps its earlier state.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

    public class QuestionView extends RecyclerView.ViewHolder {
        TextView textView, answers;
        RecyclerView faq_answers;
        LinearLayout layout_answer, layout_question;

        public QuestionView(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.question);
            answers = itemView.findViewById(R.id.answers);
            layout_answer = itemView.findViewById(R.id.layout_answer);
            layout_question = itemView.findViewById(R.id.layout_question);
            faq_answers = itemView.findViewById(R.id.faq_answers);
        }
    }
}
