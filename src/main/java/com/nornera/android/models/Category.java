package com.nornera.android.models;

import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.models.util.JsonMapper;
import com.nornera.android.models.util.JsonModel;
import com.nornera.android.private_.TextNormalizer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A category, identified by its id and shown by its name.
 */
public class Category extends JsonModel {

    private static final long serialVersionUID = -1858487642117862196L;

    private static final String OTHER_CATEGORY = "other";
    @JsonField(key = "id")
    private String id;
    @JsonField(key = "name")
    private String name;

    /**
     * Empty constructor
     */
    public Category()
    {
        super();
    }

    /**
     * @param id
     *            category identifier
     * @param name
     *            category name
     */
    public Category(String id, String name)
    {
        super();
        this.id = id;
        this.name = name;
    }

    /**
     * Returns a Comparator to make sure that the Others category is always placed at last. Also,
     * every other category is compared by its normalized name. Returns 1 if a certain Category
     * must be placed after another, and -1 if prior to another
     * 
     * @return a Comparator that is holding the sorting method to be used to compare categories
     */
    public static Comparator<Category> getComparator()
    {
        return new Comparator<Category>() {
            @Override
            public int compare(Category category1, Category category2)
            {
                // The Comparator puts the "other" id after everything else, checking the first
                // argument before the second. Two "other" categories compare as 0.
                if (category1.getId().equals(OTHER_CATEGORY))
                {
                    return category2.getId().equals(OTHER_CATEGORY) ? 0 : 1;
                } else if (category2.getId().equals(OTHER_CATEGORY))
                {
                    return -1;
                }

                // Both names are normalized before they are compared, so any case or accent
                // folding done by TextNormalizer affects the order as well as the text.
                String normalizedCategoryName1 = TextNormalizer.normalize(category1.getName());
                String normalizedCategoryName2 = TextNormalizer.normalize(category2.getName());

                // This is a plain String comparison of the normalized names. Two different ids
                // with the same normalized name compare as 0, even though equals says they differ.
                return normalizedCategoryName1.compareTo(normalizedCategoryName2);
            }
        };
    }

    /**
     * <p>
     * The inverse mapping of {@link #parseListToJSONArray(List)}, Useful to parse lists of
     * categories.
     * <p>
     * The {@link Category} only parses it's known mappings
     * 
     * @param jsonArray
     *            A JSONArray containing {@link Category} objects
     * 
     * @return A new {@link List} with the parsed Categories
     * 
     * @throws InvalidMappingException
     *             if an error occurs while parsing
     * @see {@link #parseListToJSONArray(List)}
     * 
     */
    public static List<Category> parseListFromJSONArray(JSONArray jsonArray)
            throws InvalidMappingException
    {
        return JsonMapper.parseArrayInto(jsonArray, Category.class, new ArrayList<Category>());
    }

    /**
     * <p>
     * Useful to parse a List of {@link Category} objects into a JSONArray containing the JSON
     * objects.
     * 
     * @param categories
     *            The list of categories to be parsed.
     * @return a {@link JSONArray} with all of the objects parsed.
     * 
     * @throws InvalidMappingException
     *             if an error occurs while parsing the models into JSON.
     */
    public static JSONArray parseListToJSONArray(List<Category> categories)
            throws InvalidMappingException
    {
        return JsonMapper.toJSONArray(categories);
    }

    /**
     * <p>
     * A helper method to parse a set of categories from JSON.
     * <p>
     * The {@link Category} only parses it's known mappings
     * 
     * @param json
     *            A JSONObject containing a JSONArray of {@link Category} objects
     * @return A new {@link Set} with the parsed Categories
     * @throws InvalidMappingException
     *             if an error occurs while parsing
     */
    public static Set<Category> parseSetFromJSON(JSONObject json)
            throws InvalidMappingException
    {
        // The result is a HashSet keyed by equals and hashCode, which use only the id. Entries
        // that repeat an id collapse into one, and the order of the array is lost.
        return JsonMapper.parseArrayFieldInto(
                json,
                Category.class,
                "categories",
                new HashSet<Category>());
    }

    /**
     * <p>
     * Transforms a Set of categories into JSON.
     * 
     * @param categories
     *            A Set containing {@link Category} objects to be parsed
     * @return A {@link JSONObject} with a "categories" {@link JSONArray} containing all
     *         elements in the categories {@link Set}
     * @throws InvalidMappingException
     *             if an error occurs while parsing the objects into JSON
     */
    public static JSONObject parseSetToJSON(Set<Category> categories)
            throws InvalidMappingException
    {
        // The array is written under the "categories" key, the same key parseSetFromJSON reads
        // back.
        return JsonMapper.toJSONArrayField(categories, "categories");
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }

        if (this.getClass() != obj.getClass())
        {
            return false;
        }

        Category other = (Category) obj;

        // Equality uses the id alone. The name is ignored, and two categories whose ids are both
        // null count as equal.
        if (id == null)
        {
            if (other.id != null)
            {
                return false;
            }
        } else if (!id.equals(other.id))
        {
            return false;
        }

        return true;
    }

    /**
     * @return category identifier
     */
    public String getId()
    {
        return id;
    }

    /**
     * @return category name
     */
    public String getName()
    {
        return name;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;

        int result = 1;
        // The hash uses only the id, matching equals. With prime 31 and start 1, the result is 31
        // + id.hashCode(), or 31 for a null id.
        result = prime * result + ((id == null) ? 0 : id.hashCode());

        return result;
    }

    /**
     * @param id
     *            category identifier
     */
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * @param name
     *            category name
     */
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        // This returns the name, which may be null.
        return this.getName();
    }
}
