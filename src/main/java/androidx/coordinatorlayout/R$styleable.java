package androidx.coordinatorlayout;

/**
 * Array order sets each attribute's index when styled attributes are read.
 */
public final class R$styleable {
    public static final int[] CoordinatorLayout = {2130968853, 2130969016};
    public static final int[] CoordinatorLayout_Layout = {16842931, 2130968858, 2130968859, 2130968860, 2130968907, 2130968917, 2130968918};
}
