/*
 * Rating prompt. It shows five choices, each labelled with a string and a repeated emoji, and a
 * later button coloured from the "titleColor" argument. The host must implement VoiceListener. A
 * tap on a choice is passed to onHighRating, onLowRating or onRateLater, depending on which view
 * was tapped.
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
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.listeners.VoiceListener;

public class SetMarkFragment extends Fragment implements View.OnClickListener {

    private VoiceListener listener;

    /**
     * primaryColor is a colour int that becomes the text colour of the later button.
     */
    public static SetMarkFragment newInstance(int primaryColor){
        SetMarkFragment fragment = new SetMarkFragment();
        Bundle args = new Bundle();
        args.putInt("titleColor", primaryColor);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("SetMarkFragment", "onAttach");
        super.onAttach(context);
        // Casting at attach time makes a host without VoiceListener fail at once, with a message
        // naming the missing interface.
        try {
            listener = (VoiceListener) context;
        } catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() + " must implement VoiceListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.set_mark, container, false);

        // With no arguments, the later button's text colour is set to 0, which in ARGB is fully
        // transparent.
        int titleColor = 0;

        Bundle args = getArguments();
        if (args != null) {
            titleColor = args.getInt("titleColor");
        }

        Button later = v.findViewById(R.id.set_mark_later);
        later.setOnClickListener(this);
        later.setTextColor(titleColor);

        TextView textMarkOne = v.findViewById(R.id.set_mark_1);
        textMarkOne.setOnClickListener(this);
        // Each label repeats its emoji as many times as its star number, from 1 on the first
        // choice to 5 on the fifth.
        String textOne = getString(R.string.stars_1) + " " + getEmoji(0x1F620, 1);
        textMarkOne.setText(textOne);
        TextView textMarkTwo = v.findViewById(R.id.set_mark_2);
        textMarkTwo.setOnClickListener(this);
        String textTwo = getString(R.string.stars_2) + " " + getEmoji(0x1F632, 2);
        textMarkTwo.setText(textTwo);
        TextView textMarkThree = v.findViewById(R.id.set_mark_3);
        textMarkThree.setOnClickListener(this);
        String textThree = getString(R.string.stars_3) + " " + getEmoji(0x1F61E, 3);
        textMarkThree.setText(textThree);
        TextView textMarkFour = v.findViewById(R.id.set_mark_4);
        textMarkFour.setOnClickListener(this);
        String textFour = getString(R.string.stars_4) + " " + getEmoji(0x1F60A, 4);
        textMarkFour.setText(textFour);
        TextView textMarkFive = v.findViewById(R.id.set_mark_5);
        textMarkFive.setOnClickListener(this);
        String textFive = getString(R.string.stars_5) + " " + getEmoji(0x1F60D, 5);
        textMarkFive.setText(textFive);

        return v;
    }

    /**
     * Character.toChars turns the code point into one char, or into a surrogate pair for code
     * points above 0xFFFF, as every code used here is. That is appended repeatCount times, so a
     * count of 3 gives a string of length 6. A count of 0 or less returns an empty string.
     */
    private String getEmoji(int emojiCode, int repeatCount){
        String emoji = "";
        for (int i = 0; i < repeatCount; i++) {
            emoji += new String(Character.toChars(emojiCode));
        }
        return emoji;
    }

    @Override
    public void onClick(View view) {
        // The three checks are separate ifs, but the ids are distinct, so at most one branch runs
        // per tap.
        int id = view.getId();
        // Ratings 3 to 5 pass the app's package name to onHighRating.
        if (id == R.id.set_mark_5 || id == R.id.set_mark_4 || id == R.id.set_mark_3) {
            String packageName = getContext().getPackageName();
            listener.onHighRating(packageName);
        }
        // Ratings 1 and 2 call onLowRating with no argument.
        if (id == R.id.set_mark_2 || id == R.id.set_mark_1){
            listener.onLowRating();
        }
        if (id == R.id.set_mark_later){
            listener.onRateLater();
        }
    }

}
