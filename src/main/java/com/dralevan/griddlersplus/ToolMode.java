package com.dralevan.griddlersplus;

/**
 * Toolbar tools and the icon resource for each one.
 */
public enum ToolMode {

    UNKNOWN(R.f.Q),
    QUICK_CELL_DRAW(R.f.R),
    DRAW(R.f.N),
    ERASER(R.f.C),
    EMPTY_CELL_MARKER(R.f.A),
    UNDO(R.f.b0),
    REDO(R.f.S),
    BUCKET_FILL(R.f.p),
    CROP(R.f.t),
    DRAW_MODE(R.f.z),
    COLOR_PICKER(R.f.r),
    DRAG_MODE(R.f.y),
    TIP(R.f.a0),
    DPAD(R.f.x),
    BLOCK_SELECTION_METHOD(R.f.o),
    /**
     * Shares its icon with DRAW_MODE, so resId cannot identify a tool.
     */
    RECT_BLOCK_SELECTION(R.f.z),
    ENABLE_QUICK_CELL_DRAW(R.f.B),
    CHECKPOINT(R.f.q),
    SCROLLBAR(R.f.U),
    IMPORT_IMAGE(R.f.K);

    public final int resId;

    ToolMode(int resId) {
        this.resId = resId;
    }

    /**
     * Same order as the declarations; keep the two in step when adding a tool.
     */
    public static ToolMode[] getAll()
    {
        return new ToolMode[] {
            UNKNOWN, QUICK_CELL_DRAW, DRAW, ERASER, EMPTY_CELL_MARKER, UNDO, REDO, BUCKET_FILL, CROP, DRAW_MODE,
            COLOR_PICKER, DRAG_MODE, TIP, DPAD, BLOCK_SELECTION_METHOD, RECT_BLOCK_SELECTION, ENABLE_QUICK_CELL_DRAW,
            CHECKPOINT, SCROLLBAR, IMPORT_IMAGE
        };
    }

    public boolean isBlockSelection()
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

    /**
     * The five tools grouped as paint tools. QUICK_CELL_DRAW and DRAW_MODE are not among them.
     */
    public boolean isPaintTool()
    {
        return this == EMPTY_CELL_MARKER || this == ERASER || this == DRAW || this == ToolMode.BUCKET_FILL || this == ToolMode.COLOR_PICKER;
    }

    public boolean isEnableQuickCellDraw()
    {
        return this == ENABLE_QUICK_CELL_DRAW;
    }

    public boolean isUndoRedo()
    {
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
