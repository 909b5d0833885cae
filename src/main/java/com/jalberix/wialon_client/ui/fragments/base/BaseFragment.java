package com.jalberix.wialon_client.ui.fragments.base;

import android.app.Activity;
import android.app.Fragment;

import com.jalberix.wialon_client.WialonApp;
import com.jalberix.wialon_client.analytics.Analytics;

public class BaseFragment extends Fragment {
    protected Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    /**
     * Session callbacks may come after the fragment left its activity; then there is nothing to
     * update and the runnable is dropped.
     */
    public void runOnUiThread(Runnable runnable) {
        Activity activity = mActivity;
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    protected Analytics getAnalytics() {
        return WialonApp.getAnalytics(mActivity);
    }
}
