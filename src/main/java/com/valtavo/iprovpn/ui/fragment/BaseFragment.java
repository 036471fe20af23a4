package com.valtavo.iprovpn.ui.fragment;

import androidx.fragment.app.Fragment;

/**
 * Base contract for fragments: subclasses supply view setup, click wiring and fragment replacement
 * without back-stack entries.
 */
abstract public class BaseFragment extends Fragment {

    /**
     * Set views.
     */
    protected abstract void setViews();

    /**
     * Set click listeners on buttons, etc.
     */
    protected abstract void setOnclickListeners();

    /**
     * Change the Fragment by removing the fragment and adding another fragment
     *
     * @param tag    The tag for the fragment transaction. This can be useful to track
     *               fragment transactions.
     * @param fragmentToAdd The Fragment to be added.
     */
    protected abstract void changeFragmentNoHistory(String tag,
                                                    Fragment fragmentToAdd);

}
