/*
 * Stores pairs in two parallel arrays at a shared index, so either side can be looked up from the
 * other. put appends at nextPosition and grows both arrays together when full, and duplicate pairs
 * are kept. Lookups scan from the newest entry back, so the latest pair for a value wins.
 */
package com.syvorio.utils;

public class TwoFacedMap<Left, Right>
{
    static int INITIAL_SIZE = 20;
    static int GROWTH_SIZE = 20;
    private Object[] leftArray;
    private Object[] rightArray;
    private int nextPosition = 0;

    public TwoFacedMap(int initialSize)
    {
        leftArray = new Object[initialSize];
        rightArray = new Object[initialSize];
    }

    public TwoFacedMap()
    {
        this(INITIAL_SIZE);
    }

    private void growBy(int howMuch)
    {
        int oldLength = leftArray.length;
        int newLength = oldLength + howMuch;
        Object[] temp = leftArray;
        leftArray = new Object[newLength];
        System.arraycopy(temp, 0, leftArray, 0, oldLength);
        temp = rightArray;
        rightArray = new Object[newLength];
        System.arraycopy(temp, 0, rightArray, 0, oldLength);
    }

    public TwoFacedMap<Left, Right> put(Left left, Right right)
    {
        // Both arrays always have the same length, so checking leftArray covers both. With the
        // default size, the 21st put grows them to 40.
        if (nextPosition == leftArray.length)
            growBy(GROWTH_SIZE);

        leftArray[nextPosition] = left;
        rightArray[nextPosition] = right;
        nextPosition++;
        return this;
    }

    public Right matchLeft(Left left)
    {
        int idx = nextPosition;

        // Counts down from nextPosition-1 to 0 and returns null when nothing matches.
        while (idx-- > 0)
        {
            if (leftArray[idx].equals(left))
                return (Right)rightArray[idx];
        }
        return null;
    }

    public Left matchRight(Right right)
    {
        int idx = nextPosition;

        while (idx-- > 0)
        {
            if (rightArray[idx].equals(right))
                return (Left)leftArray[idx];
        }
        return null;
    }
}
