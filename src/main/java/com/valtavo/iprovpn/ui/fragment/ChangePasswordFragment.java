/*
 * Shows the change-password screen as a child fragment and closes it when either the save button
 * or the back arrow is tapped. Closing removes this fragment through the parent fragment's child
 * fragment manager and hides the parent's container view. The fragment must therefore be hosted
 * inside a parent fragment whose layout has that container id.
 */
package com.valtavo.iprovpn.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.valtavo.iprovpn.R;

public class ChangePasswordFragment extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initActionbar();
        init(view);
    }

    private void init(View view){
        Button bSave = view.findViewById(R.id.bSave);
        bSave.setOnClickListener(clickedView->{
            removeSelf();

        });
    }

    private void initActionbar(){
        // getView is non-null here because this runs from onViewCreated, after onCreateView has
        // returned the view.
        ImageView ivBack = getView().findViewById(R.id.ivBack);

        ivBack.setOnClickListener(view->{
            removeSelf();
        });
    }

    private void removeSelf(){
        // commit only schedules the removal for a later main-thread pass, while the container
        // below is hidden at once.
        getParentFragment().getChildFragmentManager().beginTransaction().remove(this).commit();

        View container = getParentFragment().getView().findViewById(R.id.container);
        container.setVisibility(View.GONE);

    }

    @Override
    protected void setViews() {

    }

    @Override
    protected void setOnclickListeners() {

    }

    @Override
    protected void changeFragmentNoHistory(String tag, Fragment fragmentToAdd) {

    }
}
