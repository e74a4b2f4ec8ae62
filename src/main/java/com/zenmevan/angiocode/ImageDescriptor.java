/*
 * Pairs an age group with a copy of the given image ids, so later changes to the caller's array
 * don't reach it.
 */
package com.zenmevan.angiocode;

import java.util.Random;

public class ImageDescriptor //Patient image generator
{
    public static Random Rnd = new Random();
    public int Age; //Age group
    public int[] ImageIds;

    public ImageDescriptor(int iAge, int... iIds) {
        Age = iAge;
        ImageIds = new int[iIds.length];
        System.arraycopy(iIds, 0, ImageIds, 0, iIds.length);
    }
}
