package dev.ralvatec;

/**
 * Represent point on grid (column, row). No matter about real pixel location.
 */
public final class GridPoint
{
    public int x = 0;
    public int y = 0;

    public GridPoint(int x, int y)
    {
        this.x = x;
        this.y = y;
    }

    /**
     * Mutable, so the game loop can move a segment without allocating a new point.
     */
    public final void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
