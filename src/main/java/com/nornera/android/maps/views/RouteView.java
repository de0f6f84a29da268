package com.nornera.android.maps.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.RetailMap;
import com.nornera.android.private_.Graph;
import com.nornera.android.private_.GraphNode;
import com.nornera.android.private_.MapGeometry;
import com.nornera.android.private_.MapInteractionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws, over the map of the floor shown, the legs of a route traced on the retail's navigation
 * graph. It lies on the map like MapImageView, in map units.
 */
public class RouteView extends View implements MapInteractionListener, MapGeometry
{
    /**
     * Results of traceRoute.
     */
    static final int ROUTE_TRACED = 0;
    static final int GOAL_REACHED = 1;
    static final int NO_ROUTE = 2;

    /**
     * Closer than this (in map units) to the destination, the user has arrived.
     */
    private static final float GOAL_DISTANCE = 5;

    /**
     * Room around the route when the view is fitted to it.
     */
    private static final float MARGIN = 40;

    private final Paint paint;
    private Graph<GraphNode> graph;
    private RetailMap retailMap;
    private MapSvgObject svgMap;
    /**
     * The route still ahead: points of x, y and floor, from the source to the destination.
     */
    private final List<float[]> route = new ArrayList<float[]>();
    private final RectF bounds = new RectF();

    public RouteView(Context context)
    {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(8);
        paint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    /**
     * A new map can be another floor, so the legs drawn and the bounds change with it.
     */
    public void setMap(RetailMap retailMap, MapSvgObject svgMap)
    {
        this.retailMap = retailMap;
        this.svgMap = svgMap;
        updateBounds();
        requestLayout();
        invalidate();
    }

    /**
     * A new graph drops the route traced on the old one.
     */
    public void setGraph(Graph<GraphNode> graph)
    {
        // Old route points belong to the old graph's nodes, so they are dropped.
        this.graph = graph;
        clearRoute();
    }

    /**
     * @return whether routes can be traced, i.e. the retail's graph is known
     */
    public boolean hasRoute()
    {
        return graph != null;
    }

    public void setRouteColor(int color)
    {
        paint.setColor(color);
        invalidate();
    }

    public void clearRoute()
    {
        route.clear();
        updateBounds();
        invalidate();
    }

    /**
     * Traces the shortest route from the nearest node of the source to the nearest node of the
     * destination.
     *
     * @return GOAL_REACHED (1) if the source is at the destination, ROUTE_TRACED if a route was
     * traced, NO_ROUTE if the graph joins no route between them
     */
    public int traceRoute(PointF source, RetailMap sourceMap, PointF destination, RetailMap destinationMap)
    {
        // The old route is always dropped first, so a failed trace leaves nothing drawn.
        route.clear();
        int result = NO_ROUTE;
        if (graph != null && sourceMap != null && destinationMap != null)
        {
            // Arrival needs the same floor; the distance is in x and y only. Example: source (0,0)
            // and destination (3,4) are 5 apart, which gives GOAL_REACHED with no path looked up.
            if (sourceMap.getFloor() == destinationMap.getFloor()
                    && Math.hypot(source.x - destination.x, source.y - destination.y) <= GOAL_DISTANCE)
            {
                result = GOAL_REACHED;
            }
            else
            {
                GraphNode from = graph.findNearest(source, sourceMap.getFloor());
                GraphNode to = graph.findNearest(destination, destinationMap.getFloor());
                // A floor with no nearest node counts as no route, like a null path.
                List<GraphNode> path = from == null || to == null ? null : graph.findPath(from, to);
                if (path != null)
                {
                    // The exact source and destination are kept as the ends, so the first and last
                    // legs join them to their nearest nodes.
                    route.add(new float[]{source.x, source.y, sourceMap.getFloor()});
                    for (GraphNode node : path)
                    {
                        route.add(new float[]{node.getX(), node.getY(), node.getFloor()});
                    }
                    route.add(new float[]{destination.x, destination.y, destinationMap.getFloor()});
                    result = ROUTE_TRACED;
                }
            }
        }
        // Recomputed even when nothing was traced, so bounds become empty and hasRealDimens false.
        updateBounds();
        invalidate();
        return result;
    }

    /**
     * Drops the part of the route behind the user: the route goes on from the user to the route
     * point nearest to them on their floor.
     *
     * @return the length left to walk, at least 1 (so 1 to 5 means arrived), or 0 when the route
     * does not pass the user's floor
     */
    public int updateProgress(PointF user, RetailMap userMap)
    {
        int nearest = -1;
        float nearestDistance = Float.MAX_VALUE;
        // Only points on the user's floor compete, by x and y distance; on a tie the earlier point
        // wins.
        for (int i = 0; userMap != null && i < route.size(); i++)
        {
            float[] point = route.get(i);
            float distance = (float) Math.hypot(point[0] - user.x, point[1] - user.y);
            if (point[2] == userMap.getFloor() && distance < nearestDistance)
            {
                nearest = i;
                nearestDistance = distance;
            }
        }
        // No route, no userMap or no point on the user's floor gives 0 and leaves the route as it
        // was.
        if (nearest < 0)
        {
            return 0;
        }
        // The nearest point itself is kept and the user goes in front. Example: [S, A, B, D] with
        // B nearest becomes [U, B, D].
        route.subList(0, nearest).clear();
        route.add(0, new float[]{user.x, user.y, userMap.getFloor()});
        float left = 0;
        for (int i = 1; i < route.size(); i++)
        {
            // Legs between floors add only their x and y distance. Example: U(0,0), B(3,4),
            // D(3,10) give 5 + 6 = 11.
            left += Math.hypot(route.get(i)[0] - route.get(i - 1)[0], route.get(i)[1] - route.get(i - 1)[1]);
        }
        updateBounds();
        invalidate();
        // Rounded but never below 1, so 0 only means the route misses the user's floor. Example:
        // 0.4 left gives 1.
        return Math.max(1, Math.round(left));
    }

    /**
     * The bounds of the legs on the floor shown, with a margin; empty when there are none.
     */
    private void updateBounds()
    {
        // Only legs with both ends on the floor shown count, as in onDraw.
        bounds.setEmpty();
        boolean first = true;
        for (int i = 1; retailMap != null && i < route.size(); i++)
        {
            float[] from = route.get(i - 1), to = route.get(i);
            if (from[2] == retailMap.getFloor() && to[2] == retailMap.getFloor())
            {
                if (first)
                {
                    // The first leg seeds the rect from a point, so the origin of the empty rect
                    // is not pulled in by union.
                    bounds.set(from[0], from[1], from[0], from[1]);
                    first = false;
                }
                bounds.union(from[0], from[1]);
                bounds.union(to[0], to[1]);
            }
        }
        if (!first)
        {
            // A negative inset grows the rect. Example: legs over (100,100)-(200,150) give
            // (60,60)-(240,190).
            bounds.inset(-MARGIN, -MARGIN);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (retailMap == null)
        {
            return;
        }
        Path path = new Path();
        // Each leg is its own subpath, so legs on other floors leave gaps instead of joined lines.
        for (int i = 1; i < route.size(); i++)
        {
            float[] from = route.get(i - 1), to = route.get(i);
            if (from[2] == retailMap.getFloor() && to[2] == retailMap.getFloor())
            {
                path.moveTo(from[0], from[1]);
                path.lineTo(to[0], to[1]);
            }
        }
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (svgMap != null)
        {
            // Same size as the map, so no leg is clipped
            setMeasuredDimension((int) svgMap.getWidth(), (int) svgMap.getHeight());
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * The geometry reported is the route's bounds, so fitting to this view frames the route.
     */
    @Override
    public float getRealWidth()
    {
        return bounds.width();
    }

    @Override
    public float getRealHeight()
    {
        return bounds.height();
    }

    @Override
    public float getRealX()
    {
        return bounds.left;
    }

    @Override
    public float getRealY()
    {
        return bounds.top;
    }

    @Override
    public boolean hasRealDimens()
    {
        return !bounds.isEmpty();
    }

    @Override
    public boolean limitsMinScale()
    {
        return false;
    }

    /**
     * Anchored at the map origin with no offset and scaled with the map, so map units line up with
     * MapImageView.
     */
    @Override
    public float getXOnMap()
    {
        return 0;
    }

    @Override
    public float getYOnMap()
    {
        return 0;
    }

    @Override
    public float getXOffset()
    {
        return 0;
    }

    @Override
    public float getYOffset()
    {
        return 0;
    }

    @Override
    public boolean isScalable()
    {
        return true;
    }
}
