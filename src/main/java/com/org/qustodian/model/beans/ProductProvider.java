/*
 * Holds a product provider's code, dealer type, numeric id and name as plain fields with getters
 * and setters; each Product refers to one instance.
 */
package com.org.qustodian.model.beans;

/**
 * This class contains a product's provider
 * 
 */
public class ProductProvider {
    
	/**
	 * Package-private with no constructor, so the strings are null and the id is 0 until set.
	 */
	String sCode;
	String sDealerType;
	int productProviderId;
	String sProductProviderName;
    
    // Getters
    public String getCode() { return sCode; }
    public String getDealerType() { return  sDealerType;  }
    public int getProductProviderId() { return productProviderId; }
    public String getProductProviderName() { return sProductProviderName; }
    
    // Setters
    public void setCode(String sCode) {this.sCode = sCode;};
    public void setDealerType(String sDealerType) { this.sDealerType = sDealerType; }
    public void setProductProviderId(int productProviderId) { this.productProviderId = productProviderId; }
    public void setProductProviderName(String sProductProviderName) { this.sProductProviderName = sProductProviderName; }
}
