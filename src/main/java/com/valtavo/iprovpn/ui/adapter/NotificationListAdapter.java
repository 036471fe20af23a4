/*
 * Lists Notification objects with a plain title and a description rendered from HTML, and forwards
 * row taps to an optional listener. Data arrive only through setData, which swaps in the list and
 * redraws every row. Until setData is first called, getItemCount reports zero, so onBindViewHolder
 * is never reached with a null list.
 */
package com.valtavo.iprovpn.ui.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.model.Notification;

import java.util.List;

public class NotificationListAdapter extends RecyclerView.Adapter<NotificationListAdapter.ViewHolder> {
    public View view;
    public OnClickListener onClickListener;
    ViewHolder viewHolder;
    private List<Notification> notificationList = null;

    /**
     * The list is kept by reference. notifyDataSetChanged makes RecyclerView rebind every visible
     * row without per-item animations. Passing null empties the list.
     */
    public void setData(List<Notification> notificationList) {
        this.notificationList = notificationList;
        notifyDataSetChanged();
    }

    @Override
    public NotificationListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
        viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Notification notification = notificationList.get(position);

        holder.tvTitle.setText(notification.getTitle());
        // Html.fromHtml turns the markup into styled text, so tags are rendered rather than shown
        // literally.
        holder.tvDesc.setText(Html.fromHtml(notification.getHtml()));
    }

    @Override
    public int getItemCount() {
        // The null check keeps the count at zero before any data arrive.
        if (notificationList == null)
            return 0;
        return notificationList.size();
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public TextView tvDesc;


        /**
         * The title and description views are found once per holder.
         */
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(com.valtavo.tunnelghost.R.id.tvTitle);
            tvDesc = itemView.findViewById(R.id.tvDesc);

            // The position is read when the tap happens, so it follows rows that have moved since
            // binding.
            itemView.setOnClickListener(v -> {
                if (onClickListener != null) {
                    onClickListener.onItemClicked(getLayoutPosition());
                }
            });
        }
    }

    /**
     * Rows in this adapter report taps through onItemClicked, with the tapped position.
     */
    public interface OnClickListener {
        void onItemClicked(int position);

        void onStarClicked(int position);
    }
}
