/*
 * Plain mutable holder for a TV grid entry: id, title and icon resource ID.
 */
package com.valtavo.iprovpn.tv.model

class BlockItem(var id : Int, var title : String, var icon : Int) {
}
