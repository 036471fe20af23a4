/*
 * Draws Leanback row headers as an icon and title taken from a MainHeaderItem, and fades each
 * header according to how selected it is.
 */
package com.valtavo.iprovpn.tv.ui.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowHeaderPresenter
import com.valtavo.iprovpn.R
import com.valtavo.iprovpn.tv.model.MainHeaderItem

class MainHeaderItemPresenter : RowHeaderPresenter() {
    private var mUnselectedAlpha = 0f

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        // Read on every view creation from the browse header unselect fraction, with a base of 1
        // so the fraction is used as is.
        mUnselectedAlpha = parent.resources
                .getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1)
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.icon_header_item, null)

        view.isFocusable = true
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any?) {
        // The item must be a non-null ListRow whose header item is a MainHeaderItem, otherwise the
        // !! or the cast throws.
        val headerItem = (item as ListRow?)!!.headerItem as MainHeaderItem
        val rootView = viewHolder.view
        val iconView = rootView.findViewById<ImageView>(R.id.ivIcon)
        val titleView = rootView.findViewById<TextView>(R.id.tvTitle)
        iconView.setImageResource(headerItem.icon)
        titleView.text = headerItem.title
    }

    override fun onSelectLevelChanged(vh: ViewHolder) {
        // Blends linearly from the unselected alpha up to 1. With a fraction of 0.5, selectLevel 0
        // gives 0.5, 0.5 gives 0.75, and 1 gives 1.0.
        vh.view.alpha = mUnselectedAlpha + vh.selectLevel * (1.0f - mUnselectedAlpha)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {}
}
