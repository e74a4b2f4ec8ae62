package androidx.gridlayout;

/**
 * Each array's order fixes the index used to read that attribute back.
 */
public final class R$styleable {
    public static final int[] GridLayout = {2130968614, 2130968724, 2130968725, 2130968954, 2130968983, 2130968984, 2130969116};
    public static final int[] GridLayout_Layout = {16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 2130968863, 2130968864, 2130968865, 2130968916, 2130968920, 2130968921, 2130968922};
}
