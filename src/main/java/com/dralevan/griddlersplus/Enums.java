/*
 * Groups the app's enumerated settings and lookup types as nested enums of one holder class.
 * Several of them (ImageSource, Corner, ViewMode and others, with SourceEnum naming it value)
 * rebuild a constant from a stored integer and fall back to the first constant when the index is
 * out of range, so the declaration order is part of what gets stored. SortField keeps a mutable
 * sort direction on each constant, shared by every caller until resetOrder restores the defaults.
 * DataKey and Market build strings from templates, and ColumnSet supplies the column lists for
 * queries.
 */
package com.dralevan.griddlersplus;

public class Enums {
    /**
     * Available grid sizes.
     */
    public enum GridSize {
        /**
         * Each constant holds a width and a height, and next() steps through them in exactly this
         * declaration order.
         */
        _1x1(1, 1), _1x2(1, 2), _2x1(2, 1), _2x2(2, 2), _2x3(2, 3), _3x2(3, 2), _3x3(3, 3);
        private final int width, height;
        GridSize(int p_iWidth, int p_iHeight) {
            width  = p_iWidth;
            height = p_iHeight;
        }
        public int getHeight() {
            return height;
        }
        public int getWidth() {
            return width;
        }
        public GridSize next() {
            // Wraps around at the end: _3x3 has ordinal 6, and (6 + 1) % 7 = 0, so it returns
            // _1x1.
            return GridSize.values()[(ordinal()+1) % GridSize.values().length];
        }
    }

    /**
     * Where to load image from: local Galleries, camera, remote server or QRcode.
     */
    public enum ImageSource {
        BROWSE, CAMERA, QR_CODE, URL;
        public static ImageSource fromIndex(int p_iIndex) {
            // An index outside 0..3, such as -1 or 4, yields BROWSE instead of throwing
            // ArrayIndexOutOfBoundsException, so a bad stored value selects the first source.
            return (p_iIndex >= 0 && p_iIndex < values().length) ? values()[p_iIndex] : values()[0];
        }
    }

    /**
     * Corners of an area.
     */
    public enum Corner {
        BOTTOM_RIGHT,
        BOTTOM_LEFT,
        TOP_RIGHT,
        TOP_LEFT;
        /**
         * Indexes follow the declaration order above, so fromIndex(2) gives TOP_RIGHT, and any
         * out-of-range index gives BOTTOM_RIGHT.
         */
        public static Corner fromIndex(int p_iIndex) {
            return (p_iIndex >= 0 && p_iIndex < values().length) ? values()[p_iIndex] : values()[0];
        }
        public boolean isAtBottom() {
            return this == BOTTOM_RIGHT || this == BOTTOM_LEFT;
        }
    };

    /**
     * Available fields, on which ordering is available on
     */
    public enum SortField {
        /**
         * The second argument is the starting direction, and PROGRESS is the only field that
         * starts descending. NAME has no column, so its order clause is null.
         */
        PROGRESS(  "progress", false),
        SIZE (     "(width*height)", true),
        COLOR_COUNT("color_count", true),
        DATE_ADDED("id", true),
        NAME(      null, true);

        private final String  columnName;
        /**
         * Not final, unlike the other two fields: each enum constant is one shared instance, so
         * toggleOrder called anywhere changes the direction every caller sees until resetOrder
         * runs.
         */
        private       boolean ascending;
        private final boolean defaultAscending;
        SortField(String p_sColumnName, boolean p_bAscending) {
            columnName = p_sColumnName;
            ascending  = p_bAscending;
            defaultAscending = p_bAscending;
        }
        /**
         * Copies each constant's defaultAscending back into ascending, which undoes every toggle
         * made so far.
         */
        public static void resetOrder() {
            for (SortField field : values())
                field.ascending = field.defaultAscending;
        };
        // Returns null when the field has no column to order by.
        public String getOrderClause() {
            // For example, SIZE starts ascending and gives "(width*height) ASC". After one
            // toggleOrder it gives "(width*height) DESC".
            return columnName == null ? null : columnName + (ascending ? " ASC" : " DESC");
        }
        public boolean isAscending() {
            return ascending;
        }
        public void toggleOrder() {
            // Two calls in a row restore the original direction.
            ascending = !ascending;
        }
    };

    /**
     * Available gallery views.
     */
    public enum ViewMode {
        LIST, GALLERY, LARGE_GALLERY;
        public static ViewMode fromIndex(int p_iIndex) {
            return (p_iIndex >= 0 && p_iIndex < values().length) ? values()[p_iIndex] : values()[0];
        }
    }

    /**
     * Parts of the board that are drawn.
     */
    public enum BoardPart {
        BACKGROUND, MAIN_AREA, HINT_AREA, BAR_AREA, TOOL,
        TOOL_SELECTED, TOOL_TAPPED, HIGHLIGHTER, HELP_INDICATOR
    };

    /**
     * Language codes.
     */
    public enum Language {
        EN,  // English
        TR,  // Turkish
        ZH,  // Chinese
        RU,  // Russian
        JA,  // Japanese
        ES,  // Spanish
        DE;  // German

        public String getCode() {
            // Lowercases the constant's name, so EN gives "en" and ZH gives "zh".
            return name().toLowerCase();
        }
    };

    public enum ExistenceState {
        NONE, EXISTS, DOESNT_EXIST, NEEDS_UPDATE, USER_GRIDDLERS
    };

    public enum MarkerStyle {
        CROSS, DOT;
        public static MarkerStyle fromIndex(int iIndex) {
            return (iIndex >= 0 && iIndex < values().length) ? values()[iIndex] : values()[0];
        }
    };

    /**
     * Screens of the application.
     */
    public enum ScreenType {
        MAINVIEW, PLAYVIEW;
        public static ScreenType fromIndex(int p_iIndex) {
            return p_iIndex < 0 || p_iIndex >= ScreenType.values().length ? ScreenType.values()[0] : ScreenType.values()[p_iIndex];
        }
    };

    /**
     * Puzzle difficulty levels; matched against a stored ordinal.
     */
    public enum Difficulty {
        HARD, MEDIUM, EASY, VERY_EASY;
        /**
         * Compares against a stored integer, so HARD matches 0 and VERY_EASY matches 3. Inserting
         * or reordering constants would change the meaning of values that are already stored.
         */
        public boolean matches(int i_iOrdinal) {
            return ordinal() == i_iOrdinal;
        }
    };

    /**
     * Which color to edit
     */
    public enum ColorSlot {
        PRI, SEC;
        public static ColorSlot fromIndex(int p_iIndex) {
            return (p_iIndex < 0 || p_iIndex >= ColorSlot.values().length) ? ColorSlot.values()[0] : ColorSlot.values()[p_iIndex];
        }
    };

    public enum ConflictPolicy {
        OVERWRITE, SKIP;
        public static ConflictPolicy fromIndex(int p_iIndex) {
            return p_iIndex < 0 || p_iIndex >= ConflictPolicy.values().length
                    ? ConflictPolicy.values()[0] : ConflictPolicy.values()[p_iIndex];
        }
    };

    /**
     * Source of a puzzle.
     */
    public enum SourceEnum {
        APPLICATION, USER, TRASH;
        public static SourceEnum value(int iIndex) {
            // Works like the other fromIndex methods: an index outside 0..2 yields APPLICATION.
            return iIndex < 0 || iIndex >= SourceEnum.values().length ? SourceEnum.values()[0] : SourceEnum.values()[iIndex];
        }
    };

    /**
     * Activity requests and results:
     */
    public enum ActivityRequest {
        SELECT_IMAGE, CAMERA, CROP_IMAGE, QR_CODE, SETTINGS, PURCHASE_REMOVE_ADS, GMS_SIGNIN, PLAY_PUZZLE,
        STORAGE_PERMISSION;
        public static ActivityRequest fromIndex(int p_iIndex) {
            return (p_iIndex < 0 || p_iIndex >= ActivityRequest.values().length)
                    ? ActivityRequest.values()[0] : ActivityRequest.values()[p_iIndex];
        }
    };

    public enum GestureMode {
        NONE, DRAW, DRAG, ZOOM, SCROLL, SCROLL_VERT, SCROLL_HORI, ZOOM_OR_SCROLL
    }

    public enum SizeOption {
        /**
         * NONE has a factor of 0. The display value is the ordinal, which runs from 0 for NONE to
         * 3 for LARGE.
         */
        NONE(0), SMALL(0.035f), MEDIUM(0.055f), LARGE(0.075f);
        private final float sizeFactor;
        SizeOption(float v){
            sizeFactor = v;
        }
        public static SizeOption fromIndex(int p_iIndex) {
            return (p_iIndex < 0 || p_iIndex >= SizeOption.values().length) ? SizeOption.values()[0] : SizeOption.values()[p_iIndex];
        }
        public float getSizeFactor(){
            return sizeFactor;
        }
        public SizeOption nextValue() {
            // Cycles in declaration order and wraps, so LARGE (ordinal 3) goes back to NONE,
            // because (3 + 1) % 4 = 0.
            return values()[(ordinal() + 1) % values().length];
        }
        public int getDisplayValue() {
            return ordinal();
        }
    };

    public enum ControlMode {
        BLOCK_SELECTION, SCROLL, DISABLED;
        public static ControlMode fromIndex(int p_iIndex) {
            return (p_iIndex < 0 || p_iIndex >= ControlMode.values().length) ? ControlMode.values()[0] : ControlMode.values()[p_iIndex];
        }
    };

    public static enum StorageType {
        LOCAL_STORAGE, CLOUD;
        public static StorageType fromIndex(int p_iIndex) {
            return (p_iIndex < 0 || p_iIndex >= StorageType.values().length) ? StorageType.values()[0] : StorageType.values()[p_iIndex];
        }
    };

    public enum FileLocation {
        INTERNAL, EXTERNAL
    }

    public static enum ColorAction {
        NONE, ADD_COLOR, REPLACE_COLOR, DELETE_COLOR
    }

    public static enum EditorTool {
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
        BLOCK_SELECTION_METHOD(R.drawable.ic_block_selection_method),
        RECT_BLOCK_SELECTION(R.drawable.ic_draw_mode),
        ENABLE_QUICK_CELL_DRAW(R.drawable.ic_enable_quick_cell_draw),
        ;
        /**
         * An Android drawable resource id from the generated R class, fixed for each tool when the
         * constant is built.
         */
        public final int iconRes;
        EditorTool(int p_iIconId) {
            iconRes = p_iIconId;
        }
    }

    /**
     * App markets with their store link templates.
     */
    public enum Market {
        /**
         * Each template holds one %1$s placeholder for a package name. APPSTOCHINA has no
         * template, so both getStoreUrl overloads return null for it.
         */
        GPLAY("https://play.google.com/store/apps/details?id=%1$s"),
        AMAZON("http://www.amazon.com/gp/mas/dl/android?p=%1$s"),
        HUAWEI("appmarket://details?id=%1$s"),
        SLIDEME("sam://details?id=%1$s"),
        APPSTOCHINA(null);

        private final String urlTemplate;

        Market(String p_sUrlTemplate) {
            urlTemplate = p_sUrlTemplate;
        }

        // Store link of this application; null when the market has no link template.
        public String getStoreUrl() {
            String template = urlTemplate;
            if (template == null) {
                return null;
            }
            // Fills %1$s with the package name of this Enums class, so the link points at the
            // package this code is compiled into.
            return String.format(template, Enums.class.getPackage().getName());
        }

        public String getStoreUrl(String p_sPackageName) {
            String template = urlTemplate;
            if (template == null) {
                return null;
            }
            // Same as the overload without arguments, but with the caller's package name in place
            // of this class's.
            return String.format(template, p_sPackageName);
        }

        public String getBannerId() {
            // A two-level lookup: the outer map is keyed by this market and the inner map by the
            // ad kind. The other three id getters differ only in the key they pass.
            return AdUnits.IDS.get(this).get("banner");
        }

        public String getInterstitialId() {
            return AdUnits.IDS.get(this).get("interstitial");
        }

        public String getNativeId() {
            return AdUnits.IDS.get(this).get("native");
        }

        public String getRewardedId() {
            return AdUnits.IDS.get(this).get("rewarded");
        }

        public boolean isAppsToChina() {
            return this == APPSTOCHINA;
        }

        public boolean isGooglePlay() {
            return this == GPLAY;
        }
    }

    public enum DrawMethod {
        BLOCK, BRUSH
    }

    public enum InfoType {
        SOLUTION, TIP, BAR_DATA, DRAG_MODE, BLOCK_SELECTION_METHOD, QUICK_CELL_DRAW, RECT_BLOCK_SELECTION, BAR_LOCATION
    }

    /**
     * Intervals between automatic backups, in milliseconds.
     */
    public enum BackupInterval {
        /**
         * The L suffix is needed because MONTHLY's value is larger than the int maximum of
         * 2147483647. DAILY is 24 × 60 × 60 × 1000 ms, WEEKLY is seven times that, MONTHLY is
         * thirty times that, and MANUAL is 0.
         */
        MANUAL(0L), DAILY(86400000L), WEEKLY(604800000L), MONTHLY(2592000000L);
        private final long millis;
        BackupInterval(long p_lMillis) {
            millis = p_lMillis;
        }
        public static BackupInterval fromIndex(int p_iIndex) {
            // An out-of-range index falls back to MANUAL, the interval of 0 ms.
            return (p_iIndex >= 0 && p_iIndex < values().length) ? values()[p_iIndex] : values()[0];
        }
        public long getMillis() {
            return millis;
        }
    }

    /**
     * Key templates; each '?' is replaced by an index.
     */
    public enum DataKey {
        MULTI_MISC_DATA("?:?"),
        SOLUTION("?:?"),
        COLOR("colors_?"),
        COLUMN_HINT_COUNT("columnHintCount_?_?"),
        ROW_HINT_COUNT("rowHintCount_?_?"),
        ROW_HINT("rowHint_?"),
        COLUMN_HINT("columnHint_?"),
        ROW_HINT_MULTI("rowHint_?_?_"),
        COLUMN_HINT_MULTI("columnHint_?_?_");

        private final String[] parts;

        DataKey(String p_sTemplate) {
            // Splits on '?' into at most three pieces and keeps empty pieces. "colors_?" becomes
            // ["colors_", ""], "?:?" becomes ["", ":", ""], and "rowHint_?_?_" becomes
            // ["rowHint_", "_", "_"].
            parts = p_sTemplate.split("\\?", 3);
        }

        public String key(int p_iIndex) {
            // Uses the first two pieces, so COLOR.key(5) gives "colors_5" and ROW_HINT.key(2)
            // gives "rowHint_2".
            return parts[0] + p_iIndex + parts[1];
        }

        public String key(int p_iIndex1, int p_iIndex2) {
            // Needs a template with two '?', since a one-'?' template has only two pieces and has
            // no parts[2]. For example, SOLUTION.key(3, 4) gives "3:4", and
            // COLUMN_HINT_COUNT.key(1, 2) gives "columnHintCount_1_2".
            return parts[0] + p_iIndex1 + parts[1] + p_iIndex2 + parts[2];
        }

        /**
         * For the tile-line templates, which end in a separator: ROW_HINT_MULTI.key(1, 2, 3) gives
         * "rowHint_1_2_3", line 3 of tile (1, 2).
         */
        public String key(int p_iTileX, int p_iTileY, int p_iLine) {
            return key(p_iTileX, p_iTileY) + p_iLine;
        }
    }

    /**
     * Column sets to query; null means all columns.
     */
    public enum ColumnSet {
        ALL_DATA(null),
        /**
         * These names are the columns fetched for each list entry. The USER_DATA sets add the
         * user's own progress fields, and PREVIEW_DATA adds the solution columns needed to draw a
         * preview.
         */
        LIST_DATA(new String[]{"id", "name", "progress", "finished", "source", "height", "width", "color_count",
                "solve_time", "creator", "triangle", "multi", "multi_width", "multi_height", "favourite", "pack_no"}),
        USER_DATA(new String[]{"name", "id", "progress", "finished", "solve_time", "user_solution", "misc_data",
                "modify_time", "backup_time", "favourite"}),
        USER_DATA_MIN(new String[]{"name", "id", "progress", "finished", "solve_time", "modify_time", "backup_time"}),
        PREVIEW_DATA(new String[]{"name", "id", "height", "width", "solution", "user_solution"});

        private final String[] columns;

        ColumnSet(String[] p_asColumns) {
            columns = p_asColumns;
        }

        public String[] getColumns() {
            // Returns the array held by the constant, or null for ALL_DATA.
            return columns;
        }
    }

}
