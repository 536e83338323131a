/*
 * Keeps one mutable theme color per board and tool element. Each constant starts with a built-in
 * default, and loadColors overwrites every constant from a theme TypedArray, using the constant's
 * styleable index as the key.
 */
package com.dralevan.griddlersplus;

import android.content.res.TypedArray;

import unnamed.CellStyle;

public enum ColorRole {

    BACKGROUND(R.styleable.ThemeColors_colorBoardBackground, 0xffd4d4d4),
    MAIN_AREA(R.styleable.ThemeColors_colorMainArea, -1),
    HINT_AREA(R.styleable.ThemeColors_colorHintArea, -1),
    BAR_AREA(R.styleable.ThemeColors_colorBarArea, 0xff9ccbff),

    TOOL(R.styleable.ThemeColors_colorTool, 0xffffff),
    TOOL_SELECTED(R.styleable.ThemeColors_colorToolSelected, 0xffaaaaaa),
    TOOL_TAPPED(R.styleable.ThemeColors_colorToolTapped, 0xff666666),

    HIGHLIGHTER(R.styleable.ThemeColors_colorHighlighter, 0x25000099),
    TIP_INDICATOR(R.styleable.ThemeColors_colorTipIndicator, 0xff7cbbff),

    SCROLLBAR(R.styleable.ThemeColors_colorScrollbar, 0x99808080),
    SELECT_SCROLL(R.styleable.ThemeColors_colorSelectScroll, 0x10000000),

    FAST_SCROLLER(R.styleable.ThemeColors_colorFastScroller, 0xff666666);

    /**
     * Mutable and shared by every user of the constant; the last loadColors call sets it.
     */
    public int color;
    public final int attrResId;

    ColorRole(int attrResId, int defaultColor) {
        this.attrResId = attrResId;
        color = defaultColor;
    }

    public static ColorRole[] getAll() {
        return new ColorRole[]{BACKGROUND, MAIN_AREA, HINT_AREA, BAR_AREA, TOOL, TOOL_SELECTED, TOOL_TAPPED, HIGHLIGHTER, TIP_INDICATOR, SCROLLBAR, SELECT_SCROLL, FAST_SCROLLER};
    }

    public static void loadColors(TypedArray attrs) {
        for (ColorRole value : values()) {
            // With 0 as the fallback, an attribute missing from attrs yields 0 and replaces the
            // constructor default instead of keeping it.
            value.color = attrs.getColor(value.attrResId, 0);
        }
        // Also reassigns the shapes of two CellStyle constants on every call.
        CellStyle.FILLED.setShape(ShapeOption.SQUARE);
        CellStyle.EMPTY_MARKER.setShapeAndColor(ShapeOption.EMPTY_CELL_MARKER, 0xff000000);
    }
}
