/*
 * Names each toolbar tool together with its icon drawable. It also provides one-line predicates
 * that test for a single tool or a small group of tools.
 */
package com.dralevan.griddlersplus;

public enum ToolMode {

    UNKNOWN(R.drawable.ic_question_mark),
    QUICK_CELL_DRAW(R.drawable.ic_quick_cell_draw),
    DRAW(R.drawable.ic_pencil),
    ERASER(R.drawable.ic_eraser),
    EMPTY_CELL_MARKER(R.drawable.ic_empty_cell_marker),
    UNDO(R.drawable.ic_undo),
    REDO(R.drawable.ic_redo),
    BUCKET_FILL(R.drawable.ic_bucket_fill),
    CROP(R.drawable.ic_crop),
    DRAW_MODE(R.drawable.ic_draw_mode),
    COLOR_PICKER(R.drawable.ic_color_picker),
    DRAG_MODE(R.drawable.ic_drag_mode),
    TIP(R.drawable.ic_tip),
    DPAD(R.drawable.ic_dpad),
    BLOCK_SELECTION_METHOD(R.drawable.ic_block_selection_method),
    /**
     * Shares its icon with DRAW_MODE.
     */
    RECT_BLOCK_SELECTION(R.drawable.ic_draw_mode),
    ENABLE_QUICK_CELL_DRAW(R.drawable.ic_enable_quick_cell_draw),
    CHECKPOINT(R.drawable.ic_checkpoint),
    SCROLLBAR(R.drawable.ic_scrollbar),
    IMPORT_IMAGE(R.drawable.ic_import_image);

    /**
     * Drawable resource id for the tool's icon.
     */
    public final int resId;

    ToolMode(int resId) {
        this.resId = resId;
    }

    public static ToolMode[] getAll()
    {
        // Returns the same 20 constants in declaration order as a new array on each call.
        return new ToolMode[] {
            UNKNOWN, QUICK_CELL_DRAW, DRAW, ERASER, EMPTY_CELL_MARKER, UNDO, REDO, BUCKET_FILL, CROP, DRAW_MODE,
            COLOR_PICKER, DRAG_MODE, TIP, DPAD, BLOCK_SELECTION_METHOD, RECT_BLOCK_SELECTION, ENABLE_QUICK_CELL_DRAW,
            CHECKPOINT, SCROLLBAR, IMPORT_IMAGE
        };
    }

    public boolean isBlockSelection()
    {
        // Tests DRAW_MODE, the same constant isDrawMode tests, and not RECT_BLOCK_SELECTION or
        // BLOCK_SELECTION_METHOD.
        return this == DRAW_MODE;
    }

    public boolean isBlockSelectionMethod()
    {
        return this == BLOCK_SELECTION_METHOD;
    }

    public boolean isCheckpoint()
    {
        return this == CHECKPOINT;
    }

    public boolean isCrop()
    {
        return this == CROP;
    }

    public boolean isDpad()
    {
        return this == DPAD;
    }

    public boolean isDragMode()
    {
        return this == DRAG_MODE;
    }

    public boolean isDrawMode()
    {
        return this == DRAW_MODE;
    }

    public boolean isPaintTool()
    {
        // True for exactly these five constants; QUICK_CELL_DRAW and ENABLE_QUICK_CELL_DRAW are
        // not included.
        return this == EMPTY_CELL_MARKER || this == ERASER || this == DRAW || this == ToolMode.BUCKET_FILL || this == ToolMode.COLOR_PICKER;
    }

    public boolean isEnableQuickCellDraw()
    {
        return this == ENABLE_QUICK_CELL_DRAW;
    }

    public boolean isUndoRedo()
    {
        // True for UNDO and REDO only.
        return this == UNDO || this == REDO;
    }

    public boolean isImportImage()
    {
        return this == IMPORT_IMAGE;
    }

    public boolean isRectBlockSelection()
    {
        return this == RECT_BLOCK_SELECTION;
    }

    public boolean isScrollbar()
    {
        return this == SCROLLBAR;
    }

    public boolean isTip()
    {
        return this == TIP;
    }
}
