/*
 * Lists Play Billing products in a RecyclerView, one item_package row per SkuDetails, showing its
 * title, description and formatted price. The adapter keeps the caller's list by reference, so
 * getItemCount follows that list's current size. A tap on a row is passed on as a position to the
 * listener given to setOnPackageItemClickListener, if one is set.
 */
package com.valtavo.iprovpn.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.SkuDetails;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.utils.SessionManager;

import java.util.List;

public class Tunnel_Pacakge_Adapter extends RecyclerView.Adapter<Tunnel_Pacakge_Adapter.ServerView> {
    LayoutInflater inflater;
    Context context;


    List<SkuDetails> skuDetails;

    SessionManager sessionManager;

    public Tunnel_Pacakge_Adapter(Context context, List<SkuDetails>skuDetails) {
        this.context = context;
        this.skuDetails = skuDetails;
    }

    @Override
    public ServerView onCreateViewHolder(ViewGroup parent, int viewType) {
        inflater = LayoutInflater.from(parent.getContext());


        View view = inflater.inflate(R.layout.item_package, null);
        return new ServerView(view);


    }

    @Override
    public void onBindViewHolder(final ServerView holder, final int position) {

        // The local variable shadows the list field: this.skuDetails is the whole list, and
        // skuDetails is the entry at this position.
        SkuDetails skuDetails = this.skuDetails.get(position);

        holder.tvTitle.setText(skuDetails.getTitle());
        holder.tvDesc.setText(skuDetails.getDescription());
        holder.tvPrice.setText(skuDetails.getPrice());
    }





    @Override
    public int getItemCount() {
        return skuDetails.size();
    }

   public class ServerView extends RecyclerView.ViewHolder {
        TextView tvTitle,tvDesc,tvPrice;
        Button bSubscribe;

        public ServerView(View itemView) {
            super(itemView);

            tvTitle = itemView.findViewById(R.id.tvTitle) ;
            tvDesc = itemView.findViewById(R.id.tvDesc) ;
            tvPrice = itemView.findViewById(R.id.tvPrice) ;


            // The listener field is read when the tap happens, not when the row is built, so a
            // listener set after rows exist still receives taps; with no listener the tap is
            // ignored. getLayoutPosition gives the row's position as currently laid out.
            itemView.setOnClickListener(clicked->{
                if(onPackageItemClickListener!=null){
                    onPackageItemClickListener.onPackageItemClick(getLayoutPosition());
                }
            });


        }
    }



    private OnPackageItemClickListener onPackageItemClickListener;

    public void setOnPackageItemClickListener(OnPackageItemClickListener onPackageItemClickListener) {
        this.onPackageItemClickListener = onPackageItemClickListener;
    }

    public interface OnPackageItemClickListener{
        public void onPackageItemClick(int position);
    }
}
