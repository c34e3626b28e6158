/*
 * Turns server JSON objects into Product and Category beans. Each method expects its data wrapped
 * under one key and reads plain fields with org.json opt getters, which give 0, NaN, false or an
 * empty string for missing keys. Throwing getters are used only for nested parts. A JSONException
 * is logged, and the bean built so far is returned, never null.
 */
package com.org.qustodian.model.parser;

import com.org.qustodian.classes.LogManager;
import com.org.qustodian.model.beans.Category;
import com.org.qustodian.model.beans.Product;
import com.org.qustodian.model.beans.ProductProvider;

import java.util.ArrayList;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

	public static Product parseProduct (JSONObject jObj) {
		LogManager logger = LogManager.getInstance();
		Product product = new Product();
		ProductProvider pp = new ProductProvider();
		ArrayList<Integer> categories = new ArrayList<Integer>();
		try {
			// If the product key is missing, an empty Product is returned.
			JSONObject objProduct = jObj.getJSONObject("product");

			product.setDealEndsAt(objProduct.optDouble("deal_ends_at"));
			product.setDealStartsAt(objProduct.optDouble("deal_starts_at"));
			// Missing numeric keys give NaN from optDouble, so price, discount and the date fields
			// can be NaN.
			product.setPrice(objProduct.optDouble("price"));
			product.setDiscount(objProduct.optDouble("discount"));
			product.setProductTitle(objProduct.optString("title"));
			product.setRedemptionRadius(objProduct.optInt("redemption_radius"));
			product.setPromoText(objProduct.optString("promo_text"));
			product.setProductId(objProduct.optInt("id"));
			product.setHighlightImageUrl(objProduct.optString("highlight_image_url"));
			product.setLink(objProduct.optString("link"));
			product.setDirectClick(objProduct.optBoolean("direct_click"));

			// product_provider is required. If it is missing, the fields set above remain, while
			// the provider and every field below stay at their defaults.
			JSONObject objPP = objProduct.getJSONObject("product_provider");

			pp.setProductProviderId(objPP.optInt("id"));
			pp.setCode(objPP.optString("code"));
			pp.setProductProviderName(objPP.optString("name"));
			pp.setDealerType(objPP.optString("dealer_type"));

			product.setProductProvider(pp);

			product.setExtraInfo(objProduct.optString("extra_info"));
			product.setBenefitsInfo(objProduct.optString("benefits_info"));
			product.setListImageUrl(objProduct.optString("list_image_url"));
			product.setProductType(objProduct.optString("type"));
			product.setOriginalPrice(objProduct.optDouble("original_price"));
			product.setFavorited(objProduct.optBoolean("favorited"));

			product.setRedemptionCounter(objProduct.optInt("redemption_counter"));
			product.setRedeemWithCoordinates(objProduct.optBoolean("redeem_with_coordinates"));
			product.setDetailImageUrl(objProduct.optString("detail_image_url"));
			product.setRedemptionMaxNumber(objProduct.optInt("redemption_max_number"));
			product.setDescription(objProduct.optString("description"));
			product.setValidUntil(objProduct.optDouble("valid_until"));


			// main_category is optional; when it is absent, the main category is left unset.
			JSONObject objMainCat = objProduct.optJSONObject("main_category");
			if (objMainCat != null)
			product.setMainCategory(objMainCat.optInt("id"));

			// categories is required and each entry must be an object. Only its id is kept, so
			// [{"id":3},{"id":7}] gives [3, 7].
			JSONArray objCat = objProduct.getJSONArray("categories");

			for (int i = 0; i < objCat.length(); i++) {
				categories.add(objCat.getJSONObject(i).optInt("id"));
			}

			product.setCategories(categories);

			// geolocations must be present but may be empty, in which case latitude and longitude
			// stay unset.
			JSONArray arrayGeo = objProduct.getJSONArray("geolocations");

			// only the first geolocation is used
			if (arrayGeo.length() > 0)  {
				JSONObject objGeo = arrayGeo.getJSONObject(0);

				if (objGeo != null)  {
					product.setLatitude(objGeo.optDouble("lat"));
					product.setLongitude(objGeo.optDouble("lng"));
				}
			}

		} catch (JSONException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseProduct", "Parse Error, JSONException: " + e.toString());
			e.printStackTrace();
		}

		return product;
	}


	public static Category parseCategory (JSONObject jObj) {
		LogManager logger = LogManager.getInstance();
		Category category = new Category();
		try {
			// The category key is required; without it, an empty Category is returned.
			JSONObject objCat = jObj.getJSONObject("category");

			category.setThumbnailUrl(objCat.optString("thumbnail_url"));
			category.setCategoryName(objCat.optString("name"));
			category.setCategoryId(objCat.optInt("id"));
			category.setMapNailColor(objCat.optString("map_nail_color"));
			category.setHighlighted(objCat.optBoolean("highlighted"));
			category.setUserSegment(objCat.optString("user_segment"));

		} catch (JSONException e) {
			logger.log(Level.SEVERE, "ActionExecute", "parseCategory", "Parse Error, JSONException: " + e.toString());
			e.printStackTrace();
		}

		return category;

	}
}
