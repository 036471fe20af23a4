/*
 * Binds home-screen tiles in a Leanback row for two kinds of item: BlockItem action tiles and
 * Server tiles. onCreateViewHolder inflates one focusable layout, and the inner ViewHolder caches
 * its child views. onBindViewHolder then fills those views for each item. The hosting activity is
 * asked for the connection state only during a bind, so the connect icon and the connected-server
 * marker change only when a tile is rebound.
 */
package com.valtavo.iprovpn.tv.ui.presenter

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.squareup.picasso.Picasso
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.model.Server
import com.valtavo.iprovpn.tv.model.BlockItem
import com.valtavo.iprovpn.tv.ui.activity.TvHomeActivity
import com.valtavo.iprovpn.utils.SessionManager

/**
 * The activity must be a TvHomeActivity whenever a connect tile or a Server is bound, because
 * those bind paths cast it to call isConnected().
 */
class HomeItemPresenter(var activity: Activity) : Presenter() {
    private val tag = "ttt " + this.javaClass.simpleName
    /**
     * Built once in init from the activity's resources, it gives the search_opaque colour while a
     * view is selected or focused and white otherwise.
     */
    var focusColors: ColorStateList

    init {
        // Highlight colour when selected or focused, white otherwise
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(-android.R.attr.state_focused),
            intArrayOf(-android.R.attr.state_selected)
        )

        // Colours pair by index with the state rows. A ColorStateList returns the colour of the
        // first row that matches, so a selected or focused view hits one of the first two rows
        // before the negated rows can apply.
        val colors = intArrayOf(
            activity.resources.getColor(R.color.search_opaque),
            activity.resources.getColor(R.color.search_opaque),
            Color.WHITE,
            Color.WHITE
        )

        focusColors = ColorStateList(states, colors)
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_home_presenter, parent, false)
        // Both flags let the tile take focus from the remote and in touch mode.
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // Items that are neither a BlockItem nor a Server are ignored, and the recycled holder
        // keeps whatever it last showed.
        if (item is BlockItem) {
            val holder = viewHolder as ViewHolder
            holder.tvTitle.text = item.title
            // Cancelling first stops a flag load, started when this recycled view showed a Server,
            // from later replacing the block icon.
            Picasso.get().cancelRequest(holder.ivThumbnail)
            holder.ivThumbnail.setImageResource(item.icon)
            // The connect tile hides its title and shows only the icon that reflects the current
            // connection state; every other tile shows its title and no connect icon.
            if (item.id == R.string.connect) {
                holder.tvTitle.visibility = View.GONE
                holder.ivConnect.visibility = View.VISIBLE

                // The state is read once at bind time, so the connected or disconnected icon only
                // changes when the row is rebound.
                if ((activity as TvHomeActivity).isConnected()) {
                    holder.tvTitle.text = ""
                    holder.ivConnect.setImageResource(R.drawable.ic_tv_connect_y)
                } else {
                    holder.tvTitle.text = ""
                    holder.ivConnect.setImageResource(R.drawable.ic_tv_connect_n)
                }
            } else {
                holder.tvTitle.visibility = View.VISIBLE
                holder.ivConnect.visibility = View.GONE
            }
        } else if (item is Server) {
            val holder = viewHolder as ViewHolder
            holder.tvTitle.text = item.name
            holder.tvTitle.visibility = View.VISIBLE
            holder.ivConnect.visibility = View.GONE
            // Without a flag URL the thumbnail shows the server icon; a load still pending from an
            // earlier bind of this recycled view is cancelled.
            if (item.flag != null && item.flag != "") {
                Picasso
                    .get()
                    .load(item.flag)
                    .placeholder(R.drawable.ic_tv_server)
                    .error(R.drawable.ic_tv_server)
                    .into(holder.ivThumbnail)
            } else {
                Picasso.get().cancelRequest(holder.ivThumbnail)
                holder.ivThumbnail.setImageResource(R.drawable.ic_tv_server)
            }
            // A new SessionManager is created on every bind to read the saved server. The marker
            // shows only when the activity reports a connection and the saved server's name equals
            // this item's name, so servers that share a name would all be marked.
            val serverObject = SessionManager(activity).serverObject
            if ((activity as TvHomeActivity).isConnected() && (serverObject != null && serverObject.name ==
                    item.name
                )
            ) {
                Log.d(tag, "condition true")
                holder.ivDot.visibility = View.VISIBLE
                holder.llConnectStatus.visibility = View.VISIBLE
            } else {
                holder.ivDot.visibility = View.GONE
                holder.llConnectStatus.visibility = View.GONE
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {}

    /**
     * Finds the child views once per inflated layout so later binds reuse them. Each id must exist
     * in item_home_presenter, or findViewById returns null and the non-null property fails when
     * the holder is built.
     */
    inner class ViewHolder(view: View) : Presenter.ViewHolder(view) {
        var tvTitle: TextView = view.findViewById(R.id.tvTitle)
        var ivThumbnail: ImageView = view.findViewById(R.id.ivThumbnail)
        var ivConnect: ImageView = view.findViewById(R.id.ivConnect)
        var ivDot: ImageView = view.findViewById(R.id.ivDot)
        var llConnectStatus: LinearLayout = view.findViewById(R.id.llConnectStatus)
    }
}
