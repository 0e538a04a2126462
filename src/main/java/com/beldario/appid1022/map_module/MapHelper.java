package com.beldario.appid1022.map_module;

import com.beldario.appid1022.helper.Prefs;

/**
 * Map-area checks that need no Context.
 */
public class MapHelper {

    /**
     * Same rule as RegionBindHelper.isInsideBorders: strict on all sides, borders read from the
     * "map_border_*" preferences. A missing, empty or non-numeric border counts as 0, so with no
     * borders stored every point is outside.
     */
    public static boolean isPointInMap(double lat, double lon) {
        double leftBorder = parseBorder(Prefs.getLeftBorder());
        double rightBorder = parseBorder(Prefs.getRightBorder());
        double bottomBorder = parseBorder(Prefs.getBottomBorder());
        double topBorder = parseBorder(Prefs.getTopBorder());
        return ((leftBorder < lon) && (lon < rightBorder)) &&
                (lat > bottomBorder) && (lat < topBorder);
    }

    private static double parseBorder(String value) {
        if (value == null || value.equals("")) {
            return 0;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
