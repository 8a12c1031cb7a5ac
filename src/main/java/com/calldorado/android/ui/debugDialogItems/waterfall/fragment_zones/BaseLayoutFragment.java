/*
 * Base fragment that inflates the layout from getLayoutId without attaching it to the container,
 * passes the inflated view to initViews for setup, and returns that same view.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall.fragment_zones;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseLayoutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getLayoutId(), container, false);
        initViews(v);
        return v;
    }

    protected abstract int getLayoutId();
    /**
     * The return value is not used by onCreateView, which returns the view it inflated.
     */
    protected abstract View initViews(View view);
}
