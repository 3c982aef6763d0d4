package com.bralavia.nianlun.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's fragments: keeps the host context and shows the view createView builds.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * This is the runtime class name, so each subclass logs under its own name.
     */
    protected final String TAG = getClass().getSimpleName();

    /**
     * The host activity, set when the fragment is attached.
     */
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // It stays null until the first onAttach. Nothing clears it on detach.
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses implement createView rather than overriding onCreateView.
        return createView(inflater, container, savedInstanceState);
    }

    /**
     * Builds the fragment's view.
     */
    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
}
