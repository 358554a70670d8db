/*
 * Holds a tile position as layer, row and column plus an integer flag, and converts it to and from
 * a packed int id and a colon-separated string. The same position is used to read and write cells
 * of 3D arrays indexed [layer][row][column]. Ids put layer, row and column in one byte each above
 * TILE_BASE_ID.
 */
package com.syvorio.utils;

/**
 *  3D cell representation (layer, row, column), used to access values in 3D arrays.
 */
public class Cell3d
{
    public static final int TILE_BASE_ID = 0x1000000;

    int layer, row, column, flag;

    /* CONSTRUCTOR */
    public Cell3d(int layer, int row, int column)
    {
        this.layer  = layer;
        this.row    = row;
        this.column = column;
        flag = 0;
    }

    /* CONSTRUCTOR ALT */
    public Cell3d(int layer, int row, int column, int flag)
    {
        this.layer  = layer;
        this.row    = row;
        this.column = column;
        this.flag   = flag;
    }

    /* CONSTRUCTOR FROM BASE ID
    // Tile base id starts at 0x1000000, 1 byte the layer, 1 byte row, 1 byte column [0x00LLRRCC]
    // 0x1000000 is row 0 column 0 layer 0 */
    public Cell3d(int baseId) {
        // Decoding example: 0x1020304 minus the base gives 0x020304, so layer 2, row 3, column 4.
        // A row or column above 255 would spill into the next byte and not round-trip.
        int tempId = baseId - TILE_BASE_ID;

        layer = tempId >> 16;
        row = (tempId & 0x00FF00) >> 8;
        column = tempId & 0x0000FF;
        flag = 0;
    }

    /* RESETTERS */
    public void reset(int layer, int row, int column)
    {
        this.layer  = layer;
        this.row    = row;
        this.column = column;
        flag = 0;
    }

    public void reset(int layer, int row, int column, int flag)
    {
        this.layer  = layer;
        this.row    = row;
        this.column = column;
        this.flag   = flag;
    }

    /* CONSTRUCTOR FROM cell3d packed string */
    public Cell3d(String packedString)
    {
        // Parts are read as layer:column:row, the order toPackedString writes; flag is not set and
        // so stays 0.
        String strPart[]    = packedString.split(":");
        layer   = Integer.parseInt(strPart[0]);
        column  = Integer.parseInt(strPart[1]);
        row     = Integer.parseInt(strPart[2]);
    }

    /* SUPPORT METHODS */
    @Override
    public String toString() {
        return "Layer " + layer + ", Column " + column + ", Row " + row;
    }

    public String toPackedString() {
        return layer + ":" + column + ":" + row;
    }


    /**
     * Compares position only; flag is ignored.
     */
    public boolean equals(Cell3d otherCell) {
        return row == otherCell.row && column == otherCell.column && layer == otherCell.layer;
    }

    public boolean matches(final int[][][] intArray, Cell3d otherCell) {
        // True when both positions hold the same value in intArray, not when the positions
        // themselves are equal.
        return (intArray[layer][row][column] == intArray[otherCell.layer][otherCell.row][otherCell.column]);
    }

    public final int getId()
    {
        // Inverse of the base-id constructor: layer 2, row 3, column 4 gives 0x1020304.
        return TILE_BASE_ID + ((layer << 16) + (row << 8) + column);
    }

    /**
     * Takes layer, column, row in that order, unlike the constructors' layer, row, column.
     */
    public static final int getId(int layer, int column, int row)
    {
        return TILE_BASE_ID + ((layer << 16) + (row << 8) + column);
    }

    public int getLayer() {
        return layer;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public int getFlag() {
        return flag;
    }

    /* SETTERS/GETTERS for arrays */

    public int getFromArray(final int[][][] array) {
        // Throws ArrayIndexOutOfBoundsException if the position lies outside the array.
        return array[layer][row][column];
    }

    public boolean getFromArray(final boolean[][][] array) {
        return array[layer][row][column];
    }

    public <T> T getFromArray(final T[][][] array) {
        return array[layer][row][column];
    }

    public void setInArray(boolean[][][] array, boolean value)
    {
        array[layer][row][column] = value;
    }

    public void setInArray(int[][][] array, int value)
    {
        array[layer][row][column] = value;
    }

    public <T> void setInArray(T[][][] dst, T value)
    {
        dst[layer][row][column] = value;
    }
}
