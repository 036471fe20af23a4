/*
 * Custom Leanback title bar showing a text label and a fixed logo badge, with its own
 * TitleViewAdapter so a browse screen can drive it. The layout is inflated first, then the
 * customTitle XML attribute fills the label; later setTitle calls through the adapter overwrite
 * it.
 */
package com.valtavo.iprovpn.tv.ui.custom

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.TitleViewAdapter
import com.valtavo.iprovpn.R

class CustomTitleView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs),
    TitleViewAdapter.Provider {

    lateinit var myTitleViewAdapter: TitleViewAdapter
    lateinit var tvTitle: TextView
    lateinit var ivBadge: ImageView


    init {
        // Must run before the attributes are read, since it assigns tvTitle.
        init()

        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomTitleView)
        // A missing customTitle gives null and leaves the label empty.
        val text = styledAttributes.getString(R.styleable.CustomTitleView_customTitle)
        tvTitle.text = text

        styledAttributes.recycle()
    }

    private fun init() {
        inflate(context, R.layout.tv_title_view, this)

        tvTitle = findViewById(R.id.tvLabel)
        ivBadge = findViewById(R.id.ivBadge)

        myTitleViewAdapter = object : TitleViewAdapter() {
            override fun getSearchAffordanceView(): View {
                // A fresh detached view, so no search affordance appears.
                return View(context)
            }

            override fun setTitle(titleText: CharSequence?) {
                tvTitle.text = titleText
            }

            override fun setBadgeDrawable(drawable: Drawable?) {
                // Always shows the logo resource, whatever drawable is passed.
                ivBadge.setImageResource(R.drawable.logo)
            }

            override fun updateComponentsVisibility(flags: Int) {
                // Only the exact FULL_VIEW_VISIBLE value shows the bar; any other flag combination
                // hides it, and INVISIBLE keeps its layout space.
                visibility = if (FULL_VIEW_VISIBLE == flags) View.VISIBLE else View.INVISIBLE
            }

        }
    }

    override fun getTitleViewAdapter(): TitleViewAdapter {
        return myTitleViewAdapter
    }
}
