/*
 * Inflates the fragment_ad layout and looks up its close button, logo, carousel list, page
 * indicator, bottom bar and send button, storing each in a field. It also registers a click
 * listener on the close button.
 */
package com.valtavo.iprovpn.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavo.iprovpn.R;

import me.relex.circleindicator.CircleIndicator2;

public class Ad_Fragment extends Fragment {

    private ImageView cancel;
    private ImageView logo;
    private RecyclerView carouselRecyclerview;
    private CircleIndicator2 indicator;
    private LinearLayout bottomButton;
    private Button sendMsg;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing the container still lets the layout's root resolve its layout
        // parameters.
        View view = inflater.inflate(R.layout.fragment_ad,container,false);
        initView(view);
        return view;
    }

    private void initView(View view) {

        // Each id must exist in fragment_ad, or findViewById returns null; cancel is dereferenced
        // right away below.
        cancel = view.findViewById(R.id.cancel);
        logo = view.findViewById(R.id.logo);
        carouselRecyclerview = view.findViewById(R.id.carouselRecyclerview);
        indicator = view.findViewById(R.id.indicator);
        bottomButton = view.findViewById(R.id.bottom_button);
        sendMsg = view.findViewById(R.id.send_msg);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

    }
}
