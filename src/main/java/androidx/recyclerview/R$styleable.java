package androidx.recyclerview;

public final class R$styleable {
    /**
     * Attribute ids; position in this array is the lookup index.
     */
    public static final int[] RecyclerView = {16842948, 16842993, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968857, 2130968981, 2130969004, 2130969010};
}
