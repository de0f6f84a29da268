/*
 * Holds a node's position, floor and neighbour list. link adds each node to the other's list, so
 * edges stay symmetric. distanceTo gives the straight-line cost that Graph's path search adds up.
 */
package com.nornera.android.private_;

import java.util.ArrayList;
import java.util.List;

/**
 * A point of a retail's navigation graph, in map units, on a floor.
 */
public class GraphNode
{
    private final String id;
    private final float x;
    private final float y;
    private final int floor;
    private final List<GraphNode> neighbours = new ArrayList<GraphNode>();

    public GraphNode(String id, float x, float y, int floor)
    {
        this.id = id;
        this.x = x;
        this.y = y;
        this.floor = floor;
    }

    void link(GraphNode other)
    {
        neighbours.add(other);
        // Linking the same pair twice adds duplicate entries on both sides, because nothing
        // filters them.
        other.neighbours.add(this);
    }

    public float distanceTo(float x, float y)
    {
        // Example: from (0, 0) to (3, 4) gives 5.
        return (float) Math.hypot(this.x - x, this.y - y);
    }

    public String getId()
    {
        return id;
    }

    public float getX()
    {
        return x;
    }

    public float getY()
    {
        return y;
    }

    public int getFloor()
    {
        return floor;
    }

    public List<GraphNode> getNeighbours()
    {
        return neighbours;
    }
}
