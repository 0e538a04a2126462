/*
 * A ShapeDrawable with no shape set, whose paint takes the given color.
 */
package com.beldario.appid1022.helper;

import android.graphics.drawable.ShapeDrawable;

/**
 * Rectangle drawable
 */

public class RectDrawble extends ShapeDrawable {

    public RectDrawble(int color){

        this.getPaint().setColor(color);

    }

}
