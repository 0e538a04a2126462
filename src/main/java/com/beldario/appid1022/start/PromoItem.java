/*
 * Immutable value for one cell of the ads list. Every field is set once by the constructor and
 * read directly, and target is read according to type.
 */
package com.beldario.appid1022.start;

/**
 * One promoted app or link shown as a cell in the ads list.
 * type: 0 store page of target, 1 share chooser, 2 web link, 3 "show" label, 5 all-maps app.
 */
public class PromoItem {

    public final String title;
    public final String subtitle;
    /** Package name or URL, depending on type. */
    public final String target;
    /**
     * These are the codes listed above. The class checks none of them, so any int is accepted.
     */
    public final int type;
    /** Drawable id of the icon; 0 means none. */
    public final int iconRes;
    /** Drawable id of the icon without background. */
    public final int noBgIconRes;
    /** ARGB colour of the item. */
    public final int color;

    public PromoItem(String title, String subtitle, String target, int type, int iconRes, int noBgIconRes, int color) {
        this.title = title;
        this.subtitle = subtitle;
        this.target = target;
        this.type = type;
        this.iconRes = iconRes;
        this.noBgIconRes = noBgIconRes;
        this.color = color;
    }
}
