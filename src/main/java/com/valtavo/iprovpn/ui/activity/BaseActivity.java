/*
 * Abstract base activity that fixes the hooks a subclass must supply: view setup, click wiring,
 * and four ways to add or replace a fragment, either keyed or with no history.
 */
package com.valtavo.iprovpn.ui.activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public abstract class BaseActivity extends AppCompatActivity {

    protected abstract void initViews();

    protected abstract void setOnclickListener();

    protected abstract void addFragment(String key, Fragment fragment);

    protected abstract void replaceFragment(String key, Fragment fragment);

    protected abstract void replaceFragmentNoHistory(Fragment fragment);

    protected abstract void addFragmentNoHistory(Fragment fragment);
}
