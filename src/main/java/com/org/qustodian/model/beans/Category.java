/*
 * Holds one category record: an id, name, thumbnail URL, user segment, highlight flag and map nail
 * colour, as mutable fields with matching getters and setters and no other logic.
 */
package com.org.qustodian.model.beans;

/**
 * This class contains the different categories
 * 
 */
public class Category {

    /**
     * Fields are package-private and there is no constructor, so until set the id is 0, the
     * strings are null and highlighted is false. Same-package code can also write the fields
     * without going through the setters.
     */
    int categoryId;
    String sCategoryName;
    String sThumbnailUrl;
    String sUserSegment;
    boolean highlighted;
    String mapNailColor;

    // Getters
    public int getCategoryId() { return categoryId; }
    public String getCategoryName() { return sCategoryName; }
    public String getThumbnailUrl() { return sThumbnailUrl; }
    public String getUserSegment() { return sUserSegment; }

    // Setters
    public void setCategoryId(int categoryId) {this.categoryId = categoryId;};
    public void setCategoryName(String sCategoryName) { this.sCategoryName = sCategoryName; }
    public void setThumbnailUrl(String sThumbnailUrl) { this.sThumbnailUrl = sThumbnailUrl; }
    public void setUserSegment(String sUserSegment) { this.sUserSegment = sUserSegment; }

	public boolean isHighlighted() {
		return highlighted;
	}

	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	public String getMapNailColor() {
		return mapNailColor;
	}

	public void setMapNailColor(String mapNailColor) {
		this.mapNailColor = mapNailColor;
	}
}
