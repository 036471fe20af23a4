/*
 * Renders subscription plans as cards, one for each SkuDetails in packageList. The card's text,
 * prices, promotion block and feature list come from the jsonArray entry at the same position, so
 * both collections must be in the same order and the array must be at least as long as the list. A
 * tap stores the position in select_pos, passes that plan's JSON object to
 * OnPackageItemClickListener and redraws every card. The selected card gets the highlighted border
 * and shows its feature list, which is a nested Points_Billing_Adapter built from the
 * comma-separated "description".
 */
package com.valtavo.iprovpn.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.bumptech.glide.Glide;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.ui.activity.Terms_and_Conditions_Activity;
import com.valtavo.iprovpn.utils.SessionManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackagesAdapter extends RecyclerView.Adapter<PackagesAdapter.ViewHolder> {
    /**
     * This list sets the card count and chooses each card's period icon.
     */
    private List<SkuDetails> packageList = null;
    private OnPackageItemClickListener onPackageItemClickListener;
    public View view;
    Context context;
    Activity activity;
    JSONArray jsonArray;
    SessionManager sessionManager;

    String week_amount, month_amount, year_amount;

    /**
     * -1 matches no position, so at first every card has the plain border and a hidden feature
     * list.
     */
    int select_pos = -1;

    public PackagesAdapter(Context context, List<SkuDetails> data, Activity activity, String week_amount, String month_amount, String year_amount, JSONArray jsonArray) {
        this.context = context;
        this.activity = activity;
        this.week_amount = week_amount;
        this.month_amount = month_amount;
        this.year_amount = year_amount;
        this.packageList = data;
        this.jsonArray = jsonArray;
        sessionManager = new SessionManager(context);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.carousel_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        SkuDetails data = packageList.get(position);

        // Both branches set the border and the visibility, so a recycled card never keeps another
        // card's selection state.
        if (select_pos == position) {
            holder.back_billing.setBackgroundResource(R.drawable.stroke_flag_shape);
            holder.pnt_recycle.setVisibility(View.VISIBLE);
        } else {
            holder.pnt_recycle.setVisibility(View.GONE);
            holder.back_billing.setBackgroundResource(R.drawable.white_stroke_flag_shape);
        }

        // Subscription periods are ISO 8601 durations: P1W selects per_week, P1M selects
        // year_shape and P1Y selects per_year. Any other period leaves img_pckg as the recycled
        // holder last had it.
        if (data.getSubscriptionPeriod().equals("P1M")) {
            holder.img_pckg.setImageDrawable(context.getDrawable(R.drawable.year_shape));
        } else if (data.getSubscriptionPeriod().equals("P1W")) {
            holder.img_pckg.setImageDrawable(context.getDrawable(R.drawable.per_week));
        } else if (data.getSubscriptionPeriod().equals("P1Y")) {
            holder.img_pckg.setImageDrawable(context.getDrawable(R.drawable.per_year));
        }

        // The listener captures the bound position. Because every card is rebound after a tap,
        // each listener is replaced with a current position. For example, tapping card 2 sets
        // select_pos to 2, sends jsonArray[2] to the listener, and redraws so that card 2 is
        // highlighted.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select_pos = position;
                if (onPackageItemClickListener != null) {
                    try {
                        onPackageItemClickListener.onPackageItemClick(position, jsonArray.getJSONObject(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Redrawing the whole list, rather than one item, also clears the highlight on the
                // card that was selected before.
                notifyDataSetChanged();
            }
        });


        try {
            // Capitalises duration_type, so "MONTHLY" or "monthly" both become "Monthly". An empty
            // value throws StringIndexOutOfBoundsException from substring, which the JSONException
            // catch below does not handle.
            String durationName = jsonArray.getJSONObject(position).getString("duration_type").substring(0, 1).toUpperCase() + jsonArray.getJSONObject(position).getString("duration_type").substring(1).toLowerCase();
            holder.sub_txt_billed.setText("Billed " + durationName);
            holder.month.setText("/" + durationName);
            holder.tvTitle.setText(durationName + " Package");
            // %.2f uses the default locale, so 4.5 shows as "$4.50", or as "$4,50" where the comma
            // is the decimal separator.
            holder.tvPrice.setText("$" + String.format("%.2f", jsonArray.getJSONObject(position).getDouble("sale_price")));
            holder.txt_discounted.setText("$" + String.format("%.2f", jsonArray.getJSONObject(position).getDouble("regular_price")));
            // setFlags replaces every paint flag with these two: strike-through for the old price,
            // plus anti-aliasing.
            holder.txt_discounted.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            // The promotion block is shown, wired up and filled only when package_data.is_active
            // is 1; any other value hides it.
            if (jsonArray.getJSONObject(position).getJSONObject("package_data").getInt("is_active") == 1) {
                holder.advertise.setVisibility(View.VISIBLE);

                holder.advertise.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle b = new Bundle();
                        b.putString("terms", "Terms & Conditions");
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an
                        // Activity.
                        Intent in = new Intent(context, Terms_and_Conditions_Activity.class);
                        in.putExtras(b);
                        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(in);
                    }
                });

                holder.iphone.setText(jsonArray.getJSONObject(position).getJSONObject("package_data").getString("heading"));
                holder.txt_chance.setText(jsonArray.getJSONObject(position).getJSONObject("package_data").getString("description"));
                // The terms text is wrapped in parentheses, so "Some rules apply" shows as "(Some
                // rules apply)".
                holder.terms.setText("(" + jsonArray.getJSONObject(position).getJSONObject("package_data").getString("term_condition") + ")");

                // Any double-quote characters are removed from the stored image name before it is
                // appended to the fixed uploads address.
                Glide.with(context)
                        .load("https://admin.service.example/storage/uploads/packages/" + jsonArray.getJSONObject(position).getJSONObject("package_data").getString("image").replaceAll("\"", ""))
                        .into(holder.img_phone);
            } else {
                holder.advertise.setVisibility(View.GONE);
            }


            // A best_selling value of 0 hides the badge, and any other value shows it.
            if (jsonArray.getJSONObject(position).getInt("best_selling") == 0) {
                holder.best_selling.setVisibility(View.GONE);
            } else {
                holder.best_selling.setVisibility(View.VISIBLE);
            }


            // String.split drops trailing empty pieces but keeps spaces, so "Fast, Secure" gives
            // "Fast" and " Secure".
            String[] points = jsonArray.getJSONObject(position).getString("description").split(",");

            JSONArray pointsArray = new JSONArray();

            for (int i = 0; i < points.length; i++) {
                JSONObject point = new JSONObject();
                point.put("points", points[i]);
                pointsArray.put(point);
            }

            // A new nested adapter and layout manager are created on every bind. The grid has one
            // column, so each point takes a full row.
            Points_Billing_Adapter points_billing_adapter = new Points_Billing_Adapter(context, pointsArray);
            holder.pnt_recycle.setLayoutManager(new GridLayoutManager(context, 1));
            holder.pnt_recycle.setAdapter(points_billing_adapter);
            points_billing_adapter.notifyDataSetChanged();
        } catch (JSONException e) {
            // A JSONException stops the rest of this block, so the views that come after the
            // failing read keep their recycled values.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return packageList.size();
    }

    public void setOnPackageItemClickListener(OnPackageItemClickListener listener) {
        this.onPackageItemClickListener = listener;
    }

    /**
     * The listener receives the position and the plan's JSON object, not the SkuDetails.
     */
    public interface OnPackageItemClickListener {
        void onPackageItemClick(int position, JSONObject jsonObject);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        TextView tvDesc;
        TextView month;
        TextView tvPrice;
        ImageView img_pckg, img_phone;
        LinearLayout main_linear, back_billing;
        Button bSubscribe, best_selling;
        TextView iphone, txt_chance, txt_discounted, sub_txt_billed, terms;
        RelativeLayout advertise;
        RecyclerView pnt_recycle;

        /**
         * All view lookups happen once per holder, so binding only assigns values.
         */
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(com.valtavo.tunnelghost.R.id.tvTitle);
            tvDesc = itemView.findViewById(R.id.tvDesc);
            month = itemView.findViewById(R.id.month);
            main_linear = itemView.findViewById(R.id.main_linear);
            tvPrice = itemView.findViewById(R.id.tvPrice);
            img_pckg = itemView.findViewById(R.id.img_pckg);
            advertise = itemView.findViewById(R.id.advertise);
            best_selling = itemView.findViewById(R.id.best_selling);

            pnt_recycle = itemView.findViewById(R.id.pnt_recycle);

            iphone = itemView.findViewById(R.id.txt_iphone);
            txt_chance = itemView.findViewById(R.id.txt_chance);
            terms = itemView.findViewById(com.valtavo.tunnelghost.R.id.terms);
            back_billing = itemView.findViewById(R.id.back_billing);
            txt_discounted = itemView.findViewById(R.id.txt_discounted);
            img_phone = itemView.findViewById(R.id.img_phone);
            sub_txt_billed = itemView.findViewById(R.id.sub_txt_billed);
        }
    }
}
