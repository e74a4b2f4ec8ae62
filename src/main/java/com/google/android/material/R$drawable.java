package com.google.android.material;

import java.lang.reflect.Method;

/**
 * Two static slots that nothing here assigns, so they start null and false.
 */
public class R$drawable {
    public static Method sSuppressLayoutMethod$androidx$transition$ViewGroupUtilsApi18;
    public static boolean sSuppressLayoutMethodFetched$androidx$transition$ViewGroupUtilsApi18;
}
