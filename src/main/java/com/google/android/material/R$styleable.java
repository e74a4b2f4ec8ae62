package com.google.android.material;

public final class R$styleable {
    public static final int[] AppBarLayout = {16842964, 16843919, 16844096, 2130968769, 2130968776, 2130968925};
    public static final int[] AppBarLayout_Layout = {2130968923, 2130968924};
    public static final int[] BottomSheetBehavior_Layout = {2130968636, 2130968637, 2130968639, 2130968640};
    public static final int[] FloatingActionButton_Behavior_Layout = {2130968635};
    public static final int[] ForegroundLinearLayout = {16843017, 16843264, 2130968808};
    public static final int[] MaterialButton = {16843191, 16843192, 16843193, 16843194, 2130968629, 2130968630, 2130968745, 2130968827, 2130968829, 2130968830, 2130968831, 2130968833, 2130968834, 2130968982, 2130969018, 2130969019};
    public static final int[] NavigationView = {16842964, 16842973, 16843039, 2130968769, 2130968813, 2130968841, 2130968842, 2130968844, 2130968846, 2130968849, 2130968852, 2130968947};
    public static final int[] ScrimInsetsFrameLayout = {2130968839};
    public static final int[] ScrollingViewBehavior_Layout = {2130968638};
    public static final int[] SnackbarLayout = {16843039, 2130968769, 2130968943};
    /**
     * Largest table: 25 attributes, so valid TypedArray indices run from 0 to 24.
     */
    public static final int[] TabLayout = {2130969031, 2130969032, 2130969033, 2130969034, 2130969035, 2130969036, 2130969037, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969046, 2130969047, 2130969048, 2130969049, 2130969050, 2130969051, 2130969052, 2130969054, 2130969055, 2130969056};
    public static final int[] ThemeEnforcement = {16842804, 2130968771, 2130968772};
}
