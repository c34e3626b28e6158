/*
 * Holds one product record: the deal window, description, category ids, image URLs, discount and
 * prices, a favourite flag, coordinates, provider, redemption counter, maximum and radius, title,
 * type, validity, benefits, buy action type and promo text. It also holds an in-memory Drawable
 * and a direct-click flag. It is a plain getter and setter holder with no validation or derived
 * values. There is no constructor, so until set every object field is null, every number 0 and
 * every boolean false.
 */
package com.org.qustodian.model.beans;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * This class contains the different products
 * 
 */
public class Product {
    /**
     * Fields are package-private, so classes in this package can read and write them without the
     * setters.
     */
    int productId;
    /**
     * The deal start, deal end and validUntil values are doubles stored exactly as given; no unit
     * or ordering between them is checked.
     */
    double dealStartsAt;
    double dealEndsAt;
    String sDescription;
    /**
     * Holds category ids. The setter keeps the caller's list and the getter returns that same
     * list, so changes on either side are shared. It stays null until set.
     */
    ArrayList<Integer> categories;
    String sDetailImageUrl;
    /**
     * Discount, originalPrice and price are independent values; nothing here computes one from the
     * others.
     */
    double discount;
    String sExtraInfo;
    boolean bFavorited;
    /**
     * Latitude and longitude are raw doubles with no range check.
     */
    double latitude;
    double longitude;
    String sHighlightImageUrl;
    String sLink;
    String sListImageUrl;
    int mainCategory;
    double originalPrice;
    double price;
    /**
     * Held by reference; getProductProvider returns null until setProductProvider is called.
     */
    ProductProvider productProvider;
    /**
     * The redemption counter, maximum and radius are stored as given; the counter is never
     * compared with the maximum here.
     */
    int redemptionCounter;
    int redemptionMaxNumber;
    int redemptionRadius;
    String sProductTitle;
    String sProductType;
    double validUntil;

    String sBenefitsInfo;
    String sBuyActionType;
    boolean redeemWithCoordinates;
    String sPromoText ;
    
    // Extra
    Drawable image;
    
    /**
     * The only field with an explicit initial value; false is also Java's default.
     */
    boolean bDirectClick = false;

    // Getters
    public int getProductId() { return productId; }
    public double getDealStartsAt() { return dealStartsAt; }
    public double getDealEndsAt() { return dealEndsAt;  }
    public String getDescription() { return sDescription; }
    public ArrayList<Integer> getCategories() {return categories; }
    public String getDetailImageUrl() { return sDetailImageUrl; }
    public double getDiscount() { return discount; }
    public String getExtraInfo() { return sExtraInfo; }
    public boolean isFavorited() { return bFavorited; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public String getHighlightImageUrl() { return sHighlightImageUrl; }
    public String getLink() { return sLink; }
    public String getListImageUrl() { return sListImageUrl; }
    public int getMainCategory() { return mainCategory; }
    public double getOriginalPrice() { return originalPrice; }
    public double getPrice() { return price; }
    public ProductProvider getProductProvider() { return productProvider; }
    public int getRedemptionCounter() { return redemptionCounter; }
    public int getRedemptionMaxNumber() { return redemptionMaxNumber; }
    public int getRedemptionRadius() { return redemptionRadius; }
    public String getProductTitle() { return sProductTitle; }
    public String getProductType() { return sProductType; }
    public double getValidUntil() { return validUntil; }  
    public String getBenefitsInfo() { return sBenefitsInfo; }
    public String getBuyActionType() { return sBuyActionType; }
    /**
     * This boolean getter is named get rather than is, unlike isFavorited and isDirectClick.
     */
    public boolean getRedeemWithCoordinates() { return redeemWithCoordinates; }
    public String getPromoText () { return sPromoText; }
    
    
    // Setters
    public void setProductId(int pId) { this.productId = pId; }
    public void setDealStartsAt(double d) { this.dealStartsAt = d; }
    public void setDealEndsAt(double d) { dealEndsAt= d; }
    public void setDescription(String d) { sDescription = d; }
    public void setCategories(ArrayList<Integer> categories) { this.categories = categories; }
    public void setDetailImageUrl(String sDetailImageUrl) { this.sDetailImageUrl = sDetailImageUrl; }
    public void setDiscount(double discount) { this.discount = discount; }
    public void setExtraInfo(String sExtraInfo) { this.sExtraInfo = sExtraInfo; }
    public void setFavorited(boolean bFavorited) { this.bFavorited = bFavorited; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public void setHighlightImageUrl(String sHighlightImageUrl) { this.sHighlightImageUrl = sHighlightImageUrl; }
    public void setLink(String sLink) { this.sLink = sLink; }
    public void setListImageUrl(String sListImageUrl) { this.sListImageUrl = sListImageUrl; }
    public void setMainCategory(int mainCategory) { this.mainCategory = mainCategory; }
    public void setOriginalPrice(double original_price) { this.originalPrice = original_price; }
    public void setPrice(double price) { this.price = price; }
    public void setProductProvider(ProductProvider productProvider) { this.productProvider = productProvider; }
    public void setRedemptionCounter(int redemptionCounter) { this.redemptionCounter = redemptionCounter; }
    public void setRedemptionMaxNumber(int redemption_max_number) { this.redemptionMaxNumber = redemption_max_number; }
    public void setRedemptionRadius(int redemption_radius) { this.redemptionRadius = redemption_radius; }
    public void setProductTitle(String sProductTitle) { this.sProductTitle = sProductTitle; }
    public void setProductType(String sProductType) { this.sProductType = sProductType; }
    public void setValidUntil(double validUntil) { this.validUntil = validUntil; }
    public void setBenefitsInfo(String sBenefitsInfo) { this.sBenefitsInfo = sBenefitsInfo; };
    public void setBuyActionType(String sBuyActionType) { this.sBuyActionType = sBuyActionType; }
    public void setRedeemWithCoordinates(boolean redeem_with_coordinates) {this.redeemWithCoordinates = redeem_with_coordinates; }
    public void setPromoText(String pt) { this.sPromoText = pt; }
    
    // Extra
    public Drawable getImageDrawable() { return image; }
    /**
     * Stores the given Drawable reference, which may be null. The field is named image, but its
     * accessors are getImageDrawable and setImageDrawable.
     */
    public void setImageDrawable(Drawable d) { this.image = d; }
    
    public boolean isDirectClick() { return bDirectClick; }
    public void setDirectClick(boolean bDC) { bDirectClick = bDC; }
}
