/*
 * Shows one page of descriptive text, two attribution links, and a button whose label and action
 * depend on the premium flag in Prefs. newInstance stores the text in the arguments under "text",
 * and onCreateView reads it back into the text view. When the user is premium, onClick expands
 * that text. Otherwise it asks the MarkerListener for the full version. The listener comes only
 * from setListener. When it has not been set, a click just shows an error toast.
 */
package com.beldario.appid1022.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid1022.R;
import com.beldario.appid1022.helper.LogUtils;
import com.beldario.appid1022.helper.Prefs;
import com.beldario.appid1022.listeners.MarkerListener;

public class InfoWindowPagerFragment extends Fragment implements View.OnClickListener {

    private TextView infoText;
    private Button unblockButton;
    /**
     * Held only in this field and not in the arguments, so it stays null until the owner calls
     * setListener.
     */
    private MarkerListener listener;

    /**
     * The text goes into the arguments bundle rather than a field, because the system rebuilds a
     * fragment from its arguments.
     */
    public static InfoWindowPagerFragment newInstance(String details) {
        LogUtils.debug("InfoWindowPagerFragment", "newInstance");
        InfoWindowPagerFragment fragment = new InfoWindowPagerFragment();
        Bundle args = new Bundle();
        args.putString("text", details);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(MarkerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("InfoWindowPagerFragment", "onCreateView");
        View v = inflater.inflate(R.layout.infowindow_fragment_pager, container, false);
        infoText = v.findViewById(R.id.infowindow_fragment_pager_tv);

        Bundle args = getArguments();
        // Without arguments the text view keeps whatever text the layout gives it.
        if (args != null) {
            String text = args.getString("text");
            infoText.setText(text);
        }

        TextView license1 = v.findViewById(R.id.infowindow_fragment_pager_license_1);
        TextView license2 = v.findViewById(R.id.infowindow_fragment_pager_license_2);

        // LinkMovementMethod makes the HTML anchors respond to taps; without it the links render
        // but do nothing.
        license1.setMovementMethod(LinkMovementMethod.getInstance());
        license1.setText(
                Html.fromHtml("<a href=\"https://www.wikipedia.org/\">Wikipedia</a>"));

        license2.setMovementMethod(LinkMovementMethod.getInstance());
        license2.setText(
                Html.fromHtml("<a href=\"http://creativecommons.org/licenses/by-sa/3.0/\">Creative Commons Attribution-Share Alike 3.0</a>")
        );

        unblockButton = v.findViewById(R.id.infowindow_fragment_pager_unblock);
        // The label is chosen once, when the view is created, so a later change in premium status
        // shows only after the view is rebuilt.
        if (Prefs.isPremium()) {
            unblockButton.setText(getString(R.string.bottom_sheet_more));
        } else {
            unblockButton.setText(getString(R.string.get_full_version));
        }
        unblockButton.setOnClickListener(this);

        return v;
    }

    private void showFullText() {
        // Lifting the line cap undoes any max-lines limit from the layout. The button is then
        // hidden because there is nothing more to reveal.
        infoText.setMaxLines(Integer.MAX_VALUE);
        unblockButton.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.infowindow_fragment_pager_unblock) {
            // Premium status is read again at click time instead of being inferred from the button
            // label.
            if (Prefs.isPremium()) {
                showFullText();
            } else {
                if (listener != null) {
                    listener.onFullVersionClicked(0);
                } else {
                    Toast.makeText(getContext(), "Error. Info window interface is null", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
