/*
 * Leanback header that also keeps a mutable title and an icon resource ID.
 */
package com.valtavo.iprovpn.tv.model

import androidx.leanback.widget.HeaderItem

class MainHeaderItem(id : Long, var title : String?, var icon : Int) : HeaderItem(id, title) {
}
