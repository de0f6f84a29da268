package com.nornera.android.models;

import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.models.util.JsonModel;

import java.util.List;

import org.json.JSONObject;

/**
 * An area
 *
 * @hide
 */
public class Area
        extends JsonModel
{

    /**
     * Class constants
     */
    private static final long serialVersionUID = -4713976452999546654L;
    public static final String ID_COLUMN = "area_id";
    public static final String VERSION_COLUMN = "version";
    public static final String NAME_COLUMN = "name";

    public static final String MAPPING_OBJECT = "area";
    public static final String MAPPING_COLLECTION = "areas";

    @JsonField(key = "categories")
    private List<Category> categories;

    @JsonField(key = "id")
    private String identifier;

    @JsonField(key = "name")
    private String name;

    @JsonField(key = "retail_map_id")
    private String retailMapId;

    @JsonField(key = "svg_id")
    private String svgId;

    /**
     * Primitive fields default to 0 when the key is absent, so a missing value looks like a real
     * zero.
     */
    @JsonField(key = "text_rect_angle")
    private float textRectAngle;

    @JsonField(key = "text_rect_height")
    private float textRectHeight;

    @JsonField(key = "text_rect_width")
    private float textRectWidth;

    @JsonField(key = "text_rect_x")
    private float textRectX;

    @JsonField(key = "text_rect_y")
    private float textRectY;

    @JsonField(key = "version")
    private long version;


    /**
     * Default constructor
     */
    public Area() {}

    /**
     * Loads the Area from the specified {@link JSONObject}
     *
     * @param json the {@link JSONObject} with all the attributes of the Area.
     */
    public Area(JSONObject json) throws InvalidMappingException {

        // Fields not present in the JSON keep their defaults from field initialisation.
        parseFromJSON(json);
    }


    /**
     * @return List<Category>
     */
    public List<Category> getCategories() {
        return this.categories;
    }

    /**
     * @return String
     */
    public String getId() {
        return this.identifier;
    }

    /**
     * @return String
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return String
     */
    public String getRetailMapId() {
        return this.retailMapId;
    }

    /**
     * @return String
     */
    public String getSvgId() {
        return this.svgId;
    }

    /**
     * @return float
     */
    public float getTextRectAngle() {
        return this.textRectAngle;
    }

    /**
     * @return float
     */
    public float getTextRectHeight() {
        return this.textRectHeight;
    }

    /**
     * @return float
     */
    public float getTextRectWidth() {
        return this.textRectWidth;
    }

    /**
     * @return float
     */
    public float getTextRectX() {
        return this.textRectX;
    }

    /**
     * @return float
     */
    public float getTextRectY() {
        return this.textRectY;
    }

    /**
     * @return long
     */
    public long getVersion() {
        return this.version;
    }

    /**
     * @param categories The categories to set
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    /**
     * @param identifier The identifier to set
     */
    public void setId(String identifier) {
        this.identifier = identifier;
    }

    /**
     * @param name The name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param retailMapId The retailMapId to set
     */
    public void setRetailMapId(String retailMapId) {
        this.retailMapId = retailMapId;
    }

    /**
     * @param svgId The svgId to set
     */
    public void setSvgId(String svgId) {
        this.svgId = svgId;
    }

    /**
     * @param textRectAngle The textRectAngle to set
     */
    public void setTextRectAngle(float textRectAngle) {
        this.textRectAngle = textRectAngle;
    }

    /**
     * @param textRectHeight The textRectHeight to set
     */
    public void setTextRectHeight(float textRectHeight) {
        this.textRectHeight = textRectHeight;
    }

    /**
     * @param textRectWidth The textRectWidth to set
     */
    public void setTextRectWidth(float textRectWidth) {
        this.textRectWidth = textRectWidth;
    }

    /**
     * @param textRectX The textRectX to set
     */
    public void setTextRectX(float textRectX) {
        this.textRectX = textRectX;
    }

    /**
     * @param textRectY The textRectY to set
     */
    public void setTextRectY(float textRectY) {
        this.textRectY = textRectY;
    }

    /**
     * @param version The version to set
     */
    public void setVersion(long version) {
        this.version = version;
    }

}
