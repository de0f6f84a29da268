package com.nornera.android.private_;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A mutable node of a parsed SVG map: its tag, attributes and children. The map views recolour
 * nodes in place and render the document again from getContent.
 */
public class SvgNode
{
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<SvgNode> children = new ArrayList<SvgNode>();
    /**
     * Set by addChild and null for a root. isZone and the ancestor walk in getElementSvg depend on
     * it.
     */
    private SvgNode parent;

    public SvgNode(String name)
    {
        this.name = name;
    }

    /**
     * Children keep document order, and the child's parent becomes this node.
     */
    void addChild(SvgNode child)
    {
        child.parent = this;
        children.add(child);
    }

    public String getName()
    {
        return name;
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    public List<SvgNode> getChildren()
    {
        return children;
    }

    public String getId()
    {
        return attributes.get("id");
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String name, String value)
    {
        if (value == null)
        {
            attributes.remove(name);
        }
        else
        {
            attributes.put(name, value);
        }
    }

    /**
     * The hall is the walkable area shared by every zone.
     */
    public boolean usesDefaultColor()
    {
        return "hall".equals(getId());
    }

    /**
     * A zone is a store: a direct child of the "stores" group.
     */
    public boolean isZone()
    {
        // A node with no parent is never a zone.
        return parent != null && "stores".equals(parent.getId());
    }

    /**
     * Paints the whole subtree in the colour of "no zone" (black) without strokes or opacity, so
     * that only the colours given afterwards to the hall and the zones are seen.
     */
    public void prepare()
    {
        attributes.remove("opacity");
        attributes.remove("fill-opacity");
        attributes.put("stroke", "none");
        // An explicit fill of none stays none, so unfilled outlines do not become black areas.
        if (!"none".equals(attributes.get("fill")))
        {
            attributes.put("fill", "#000000");
        }
        for (SvgNode child : children)
        {
            child.prepare();
        }
    }

    /**
     * @return this subtree written out again as an SVG document
     */
    public InputStream getContent()
    {
        StringBuilder out = new StringBuilder();
        write(out, this, null);
        return StreamUtils.toInputStream(out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return an SVG document of this document's size holding only the element with the given id,
     * inside groups that keep its ancestors' attributes (and so their transforms)
     */
    public InputStream getElementSvg(String id) throws SvgException
    {
        SvgNode element = getChild(id);
        if (element == null)
        {
            throw new SvgException("The SVG has no element with id " + id);
        }
        StringBuilder out = new StringBuilder();
        write(out, element, null);
        // Wraps from the innermost ancestor outwards and stops below this node, which becomes the
        // outer element. Example: svg > g#stores > path#a gives <svg ...><g><path id="a"
        // ...></path></g></svg>, with the group's id dropped.
        for (SvgNode node = element.parent; node != null && node != this; node = node.parent)
        {
            StringBuilder group = new StringBuilder();
            write(group, node, out.toString());
            out = group;
        }
        StringBuilder document = new StringBuilder();
        write(document, this, out.toString());
        return StreamUtils.toInputStream(document.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the first descendant, in document order, whose id matches the pattern
     */
    public SvgNode findChild(Pattern pattern)
    {
        // Depth first: a child is tested before its own descendants, and they before its later
        // siblings.
        for (SvgNode child : children)
        {
            String id = child.getId();
            if (id != null && pattern.matcher(id).matches())
            {
                return child;
            }
            SvgNode found = child.findChild(pattern);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the descendant with the given id, or null (also for a null id)
     */
    public SvgNode getChild(String id)
    {
        // Quoted, so ids holding regex characters such as '.' match literally.
        return id == null ? null : findChild(Pattern.compile(Pattern.quote(id)));
    }

    /**
     * Writes the node with its attributes; with body null its own children are written inside it,
     * otherwise the given body (and the id is left out, for ancestors of an extracted element).
     */
    private static void write(StringBuilder out, SvgNode node, String body)
    {
        out.append('<').append(node.name);
        for (Map.Entry<String, String> attribute : node.attributes.entrySet())
        {
            // Ancestors written around an extracted element lose their id, so the id stays unique
            // in the output.
            if (body == null || !attribute.getKey().equals("id"))
            {
                out.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"');
            }
        }
        out.append('>');
        if (body == null)
        {
            for (SvgNode child : node.children)
            {
                write(out, child, null);
            }
        }
        else
        {
            out.append(body);
        }
        out.append("</").append(node.name).append('>');
    }

    private static String escape(String value)
    {
        // & is replaced first, so the entities made afterwards are not escaped a second time.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
