/*
 * Supplies pages to an auto image slider from three parallel arrays. renewItems stores an image
 * resource array and two text arrays, then asks the slider to redraw. getCount reports the image
 * array's length, and onBindViewHolder reads the same position from all three arrays into a page
 * inflated from ad_content_layout. Tapping a page shows a toast with its position. The SliderItem
 * list that addItem and deleteItem change is not read when pages are counted or bound.
 */
package com.valtavo.iprovpn.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.smarteist.autoimageslider.SliderViewAdapter;
import com.valtavo.iprovpn.R;
import com.valtavo.iprovpn.model.SliderItem;

import java.util.ArrayList;
import java.util.List;

public class SliderAdapterExample extends
        SliderViewAdapter<SliderAdapterExample.SliderAdapterVH> {

    private List<SliderItem> mSliderItems = new ArrayList<>();
    private Context context;

    public SliderAdapterExample(Context context) {
        this.context = context;
    }

    int images[];
    String data[];
    String sub_data[];

    /**
     * Keeps references to the given arrays, not copies. The images array sets the page count, so
     * both text arrays need at least as many entries; for example, three images with two texts
     * fails when page 2 binds.
     */
    public void renewItems(int images[],String sub_data[],String data[]) {
        this.data = data;
        this.sub_data = sub_data;
        this.images = images;
        notifyDataSetChanged();
    }

    public void deleteItem(int position) {
        mSliderItems.remove(position);
        notifyDataSetChanged();
    }

    public void addItem(SliderItem sliderItem) {
        mSliderItems.add(sliderItem);
        notifyDataSetChanged();
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_content_layout, null);
        return new SliderAdapterVH(view);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {

        // The heading view takes sub_data and the sub_heading view takes data, which are
        // renewItems' second and third arguments.
        viewHolder.heading.setText(sub_data[position]);
        viewHolder.sub_heading.setText(data[position]);
        viewHolder.imageViewBackground.setImageResource(images[position]);

        // The listener captures the position this view was bound with; binding the view again
        // replaces the listener.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "This is item in position " + position, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reading images.length means renewItems has to run before the slider first counts pages,
     * since images starts out null.
     */
    @Override
    public int getCount() {
        //slider view count could be dynamic size
        return images.length;
    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        View itemView;
        ImageView imageViewBackground;
        TextView sub_heading,heading;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.ad_image);
            sub_heading = itemView.findViewById(R.id.sub_heading);
            heading = itemView.findViewById(R.id.heading);

            this.itemView = itemView;
        }
    }
}
