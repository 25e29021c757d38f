/*
 * Declares two int-to-int mappings that ThemeResolver applies to resource ids.
 */
package com.milalia.eptt.android.common.ui;

public interface ThemeMapper {
    int mapPrimary(int r);
    int mapSecondary(int r);
}
