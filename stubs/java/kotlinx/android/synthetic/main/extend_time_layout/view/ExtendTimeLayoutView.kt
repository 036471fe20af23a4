// Stand-in for the kotlin-android-extensions synthetic view properties of layout extend_time_layout
// on a View (the plugin was removed in Kotlin 1.8): only those HomeFragment.kt uses.
package kotlinx.android.synthetic.main.extend_time_layout.view

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.smarteist.autoimageslider.SliderView
import com.valtavo.iprovpn.R

val View.watch_ad get() = findViewById<TextView>(R.id.watch_ad)
val View.sliderView get() = findViewById<SliderView>(R.id.sliderView)
val View.bank_dialog_cancel get() = findViewById<View>(R.id.bank_dialog_cancel)
val View.update get() = findViewById<View>(R.id.update)
val View.carouselRecyclerview get() = findViewById<RecyclerView>(R.id.carouselRecyclerview)
