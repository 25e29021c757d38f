package com.milalia.eptt.android.common.ui;

// Maps resource ids through the mapper, or returns them unchanged when none is set
public class ThemeResolver {
    /**
     * Static, so one mapper is shared by every caller of both resolve methods.
     */
    private static ThemeMapper mapper;

    /**
     * The mapper's result is returned as is, with no check that it names a resource.
     */
    public static int resolvePrimary(int rClass) {
        if (mapper != null) {
            return mapper.mapPrimary(rClass);
        } else {
            return rClass;
        }
    }

    public static int resolveSecondary(int rClass) {
        if (mapper != null) {
            return mapper.mapSecondary(rClass);
        } else {
            return rClass;
        }
    }
}
