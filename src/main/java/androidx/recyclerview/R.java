package androidx.recyclerview;

/**
 * Wrapper class for the resources of the recyclerview library.
 */
public final class R {
    private R() {}

    public static final class attr {
        public static final int fastScrollEnabled = 2130969048;
        public static final int fastScrollHorizontalThumbDrawable = 2130969049;
        public static final int fastScrollHorizontalTrackDrawable = 2130969050;
        public static final int fastScrollVerticalThumbDrawable = 2130969051;
        public static final int fastScrollVerticalTrackDrawable = 2130969052;
        public static final int layoutManager = 2130969203;
        public static final int recyclerViewStyle = 2130969512;
        public static final int reverseLayout = 2130969518;
        public static final int spanCount = 2130969575;
        public static final int stackFromEnd = 2130969587;

        private attr() {}
    }

    public static final class dimen {
        public static final int fastscroll_default_thickness = 2131165413;
        public static final int fastscroll_margin = 2131165414;
        public static final int fastscroll_minimum_range = 2131165415;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165439;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165440;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165441;

        private dimen() {}
    }

    public static final class id {
        public static final int item_touch_helper_previous_elevation = 2131362325;

        private id() {}
    }

    public static final class styleable {
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
        public static final int[] RecyclerView = {
            0x010100c4, 0x010100eb, 0x010100f1, 2130969048,
            2130969049, 2130969050, 2130969051, 2130969052,
            2130969203, 2130969518, 2130969575, 2130969587
        };

        private styleable() {}
    }
}
