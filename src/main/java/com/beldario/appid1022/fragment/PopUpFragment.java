/*
 * Shows a pop-up whose text comes from its layout, with two buttons that both go through onClick.
 * "Don't show again" first stores the preference that PopUpBaseActivity checks, and then both
 * buttons close the pop-up through the host. The host must implement ProgressListener, and the
 * optional argument tints both buttons.
 */
package com.beldario.appid1022.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beldario.appid1022.R;
import com.beldario.appid1022.activities.PopUpBaseActivity;
import com.beldario.appid1022.helper.PrefsIoUtil;
import com.beldario.appid1022.listeners.ProgressListener;

/**
 * General pop-up over the map with a close and a "don't show again" button; both close it through
 * the ProgressListener host (onPopUpClosed(true)). The text comes from the layout.
 */
public class PopUpFragment extends Fragment implements View.OnClickListener {

    private ProgressListener listener;

    public static PopUpFragment newInstance(int colour) {
        // The colour is kept in arguments so it survives recreation; onCreateView reads it back.
        PopUpFragment fragment = new PopUpFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", colour);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("PopUpFragment", "onAttach");
        super.onAttach(context);
        // Attaching to a context that is not a ProgressListener fails with ClassCastException.
        try {
            listener = (ProgressListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement ProgressListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pop_up, container, false);

        // 0 (no colour) keeps the layout's text colour.
        int titleColor = 0;
        Bundle args = getArguments();
        if (args != null) {
            titleColor = args.getInt("titleColor");
        }

        Button close = v.findViewById(R.id.pop_up_close);
        // This fragment listens for both buttons and tells them apart by view id in onClick.
        close.setOnClickListener(this);
        Button dontShow = v.findViewById(R.id.pop_up_dont_show);
        dontShow.setOnClickListener(this);
        if (titleColor != 0) {
            close.setTextColor(titleColor);
            dontShow.setTextColor(titleColor);
        }
        return v;
    }

    @Override
    public void onClick(View view) {
        // Clicks from other views fall through both checks and do nothing.
        int id = view.getId();
        if (id == R.id.pop_up_dont_show) {
            // The key PopUpBaseActivity reads before showing the pop-up again.
            PrefsIoUtil.setBoolean(PopUpBaseActivity.popUpDontShowKey, true);
        }
        // The preference is written first, so it is stored even if the host removes this fragment
        // while it handles the close.
        if (id == R.id.pop_up_close || id == R.id.pop_up_dont_show) {
            // listener stays null only if the fragment was never attached.
            if (listener != null) {
                listener.onPopUpClosed(true);
            }
        }
    }
}
