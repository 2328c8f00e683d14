/*
 * Holds parallel position and velocity arrays and, on each step call, moves the first count
 * entries by one velocity step.
 */
package unnamed;

public final class Motion
{
    public long timeStamp;
    private int xPositions[];
    private int yPositions[];
    public int xVelocities[];
    public int yVelocities[];
    private int count;

    public final void step()
    {
        for (int i = 0; i < count; i++)
        {
            yPositions[i] += yVelocities[i];
            xPositions[i] += xVelocities[i];
        }
    }
}
