// Stand-in for the kotlin-android-extensions synthetic view properties of layout fragment_server
// on a View (the plugin was removed in Kotlin 1.8): only those ServerFragment.kt uses.
package kotlinx.android.synthetic.main.fragment_server.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtavo.iprovpn.R

val View.rvList get() = findViewById<RecyclerView>(R.id.rvList)
val View.etSearch get() = findViewById<TextView>(R.id.etSearch)
val View.ivBack get() = findViewById<View>(R.id.ivBack)
