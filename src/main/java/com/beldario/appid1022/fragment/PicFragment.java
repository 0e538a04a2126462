/*
 * Shows one photo and an underlined owner credit. All four values come from the arguments under
 * "pic_url", "owner", "license" and "original". The arguments are read without a null check, so
 * the fragment must be created with them. Tapping the credit opens PhotoInfoDialog with the owner,
 * license and original values.
 */
package com.beldario.appid1022.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid1022.R;
import com.beldario.appid1022.views.PhotoInfoDialog;
import com.squareup.picasso.Picasso;

public class PicFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        String imageUrl = args.getString("pic_url");
        final String owner = args.getString("owner");
        final String license = args.getString("license");
        final String original = args.getString("original");

        View view = inflater.inflate(R.layout.pic_fragment, container, false);
        ImageView imageView = view.findViewById(R.id.pic_fragment_iv);
        // A null or empty URL leaves the image view as the layout sets it. Otherwise Picasso loads
        // the image into the view.
        if (imageUrl != null && !imageUrl.isEmpty()) {
            Picasso.with(getActivity()).load(imageUrl).into(imageView);
        }

        TextView ownerTv = view.findViewById(R.id.pic_fragment_owner);
        // A layout without the owner view simply gets no credit or click handler.
        if (ownerTv != null) {
            String poweredBy = "Photo: ";
            SpannableString content = new SpannableString(poweredBy + owner);
            // The underline starts after the 7-character "Photo: " prefix and runs to the end, so
            // only the owner part is underlined. A null owner is concatenated as "null".
            content.setSpan(new UnderlineSpan(), poweredBy.length(), content.length(), 0);
            ownerTv.setText(content);
            ownerTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new PhotoInfoDialog(getContext(), owner, license, original).show();
                }
            });
        }

        return view;
    }

}
