package com.syvorio.utils;

/**
 * Immutable set of four side values: left, top, right and bottom
 *
 */
public final class FourSide
{
    /**
     * The fields are used either as edge coordinates (getWidth, getHeight) or as margin sizes (the
     * totals); the class does not enforce which.
     */
    public final int
            left,
            top,
            right,
            bottom;

    public FourSide(int left, int top, int right, int bottom)
    {
        this.left   = left;
        this.top    = top;
        this.right  = right;
        this.bottom = bottom;
    }


    /**
     * Build a FourSide instance using the current as base, and scaling mutipliers
     *
     * @param multiplierX Multiplier for left and right
     * @param multiplierY Multiplier for top and bottom
     * @return Scaled copy
     */
    public FourSide buildScaledCopy(float multiplierX, float multiplierY)
    {
        // Math.round rounds halves up: 2.5 becomes 3 and -2.5 becomes -2.
        return new FourSide(
                Math.round(left*multiplierX),
                Math.round(top*multiplierY),
                Math.round(right*multiplierX),
                Math.round(bottom*multiplierY)
        );
    }


    /**
     * Generate an inverted FourSide instance, from current on, reflected both horizontally and vertically
     *
     * @return Inverted copy
     */
    public FourSide inverted()
    {
        // This swaps both axes, so (1,2,3,4) becomes (3,4,1,2).
        return new FourSide(right, bottom, left, top);
    }

    /**
     * Generate a flipped FourSide instance, from current on, reflected horizontally
     *
     * @return Flipped copy
     */
    public FourSide flipped()
    {
        // Only left and right are swapped, so (1,2,3,4) becomes (3,2,1,4).
        return new FourSide(right, top, left, bottom);
    }

    public FourSide invertedFlipped()
    {
        // Only top and bottom are swapped, so (1,2,3,4) becomes (1,4,3,2).
        return new FourSide(left, bottom, right, top);
    }

    public int horizontalTotal()
    {
        return left + right;
    }

    public int verticalTotal()
    {
        return top + bottom;
    }

    public int getWidth()
    {
        // The width is negative when left > right, for example after flipped().
        return right - left;
    }

    public int getHeight()
    {
        return bottom - top;
    }

    public int getMaxHorizontal()
    {
        return left > right ? left : right;
    }

    public int getMaxVertical()
    {
        return top > bottom ? top : bottom;
    }

    public int getMinHorizontal()
    {
        return left < right ? left : right;
    }

    public int getMinVertical()
    {
        return top < bottom ? top : bottom;
    }

    public FourSide widest(FourSide otherFourSide)
    {
        // On a tie the other instance is returned.
        return getWidth() > otherFourSide.getWidth() ? this : otherFourSide;
    }

    public FourSide highest(FourSide otherFourSide)
    {
        // On a tie the other instance is returned.
        return getHeight() > otherFourSide.getHeight() ? this : otherFourSide;
    }

    public int getLeft()
    {
        return left;
    }

    public int getTop()
    {
        return top;
    }

    public int getRight()
    {
        return right;
    }

    public int getBottom()
    {
        return bottom;
    }

    @Override
    public String toString()
    {
        return "Fourside (LTRB): " + left + " x " + top + " x " + right + " x " + bottom + "; Width = " + getWidth() + " Height = " + getHeight();
    }
}
