package ru.zenmevan.vk.mainuti;

public final class R$styleable {
    public static final int[] GroupBox = { 2130968809, 2130968810 };
    public static final int[] TDButton = { 2130968631 };
}
