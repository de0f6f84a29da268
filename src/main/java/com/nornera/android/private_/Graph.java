package com.nornera.android.private_;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A retail's navigation graph: nodes on the floors, joined by edges that can be walked both ways
 * (edges between floors are stairs and lifts). The cost of an edge is its length on the map.
 */
public class Graph<N extends GraphNode>
{
    /**
     * Insertion order makes findNearest keep the first node on a tie. A repeated id replaces the
     * earlier node but keeps its position.
     */
    private final Map<String, N> nodes = new LinkedHashMap<String, N>();

    public Graph(List<N> nodes)
    {
        for (N node : nodes)
        {
            this.nodes.put(node.getId(), node);
        }
    }

    /**
     * Reads the navigation graph of the server: {"nodes": [{"id", "x", "y", "floor"}],
     * "edges": [{"from", "to"}]}.
     */
    public static Graph<GraphNode> parse(JSONObject json) throws JSONException
    {
        List<GraphNode> list = new ArrayList<GraphNode>();
        JSONArray nodes = json.getJSONArray("nodes");
        for (int i = 0; i < nodes.length(); i++)
        {
            JSONObject node = nodes.getJSONObject(i);
            // x and y are read as doubles and narrowed to float.
            list.add(new GraphNode(node.getString("id"), (float) node.getDouble("x"),
                    (float) node.getDouble("y"), node.getInt("floor")));
        }
        Graph<GraphNode> graph = new Graph<GraphNode>(list);
        JSONArray edges = json.getJSONArray("edges");
        for (int i = 0; i < edges.length(); i++)
        {
            JSONObject edge = edges.getJSONObject(i);
            GraphNode from = graph.nodes.get(edge.getString("from"));
            GraphNode to = graph.nodes.get(edge.getString("to"));
            if (from == null || to == null)
            {
                throw new JSONException("The edge " + edge + " joins an unknown node");
            }
            // Links both ways. A repeated edge adds duplicate neighbours.
            from.link(to);
        }
        return graph;
    }

    /**
     * @return the node of the floor nearest to the point, or null if the floor has none
     */
    public N findNearest(PointF point, int floor)
    {
        N nearest = null;
        for (N node : nodes.values())
        {
            if (node.getFloor() == floor
                    && (nearest == null || node.distanceTo(point.x, point.y) < nearest.distanceTo(point.x, point.y)))
            {
                nearest = node;
            }
        }
        return nearest;
    }

    /**
     * @return the shortest path from one node to the other, both included, or null if there is none
     */
    @SuppressWarnings("unchecked")
    public List<N> findPath(N from, N to)
    {
        final Map<GraphNode, Float> distances = new HashMap<GraphNode, Float>();
        Map<GraphNode, GraphNode> previous = new HashMap<GraphNode, GraphNode>();
        // Each entry is a node with the distance it was queued at. PriorityQueue has no
        // decrease-key, so a node can be queued more than once.
        PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>(11, new Comparator<Object[]>()
        {
            @Override
            public int compare(Object[] a, Object[] b)
            {
                return Float.compare((Float) a[1], (Float) b[1]);
            }
        });
        // When from == to, a one-node path is returned.
        distances.put(from, 0f);
        queue.add(new Object[]{from, 0f});
        while (!queue.isEmpty())
        {
            Object[] entry = queue.poll();
            GraphNode node = (GraphNode) entry[0];
            // A stale entry: a shorter distance was found after it was queued.
            if ((Float) entry[1] > distances.get(node))
            {
                continue;
            }
            // Stopping when the target is polled is exact, because edge lengths are never
            // negative.
            if (node == to)
            {
                List<N> path = new ArrayList<N>();
                // from has no previous entry, so the walk back stops there.
                for (GraphNode step = to; step != null; step = previous.get(step))
                {
                    path.add((N) step);
                }
                Collections.reverse(path);
                return path;
            }
            for (GraphNode next : node.getNeighbours())
            {
                // Cost is the straight-line distance, floors aside. E.g. a lift joining nodes with
                // the same x and y costs 0.
                float distance = distances.get(node) + node.distanceTo(next.getX(), next.getY());
                Float known = distances.get(next);
                if (known == null || distance < known)
                {
                    distances.put(next, distance);
                    previous.put(next, node);
                    queue.add(new Object[]{next, distance});
                }
            }
        }
        return null;
    }
}
