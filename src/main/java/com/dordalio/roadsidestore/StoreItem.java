/*
 * Turns one shop object of the nearby-shops JSON into fields, with defaults for anything missing,
 * and keeps its featured products as ProductItems. featured then picks which product to show for a
 * search query.
 */
package com.dordalio.roadsidestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** One shop of the nearby-stores answer, as StoreAdapter shows it. */
public class StoreItem {
    /**
     * category defaults to null when absent, while the other text fields default to a string.
     */
    long id; String name, category, subcategory, address, paymentModes;
    double distanceKm, averageRating, latitude, longitude; long ratingCount;
    boolean open, deliveryAvailable, liveTracking, locationFresh;
    final List<ProductItem> products = new ArrayList<>();

    static class ProductItem {
        long id; String name, price, unit, imageUrl; double discountPercent; long viewCount; boolean trending;

        ProductItem(JSONObject p) {
            // The price prefers effectivePrice, then price, then "0", and is kept as text.
            id = p.optLong("id"); name = p.optString("name", "Product"); price = p.optString("effectivePrice", p.optString("price", "0"));
            unit = p.optString("unit", "item"); imageUrl = p.optString("imageUrl", ""); discountPercent = p.optDouble("discountPercent", 0);
            viewCount = p.optLong("viewCount"); trending = p.optBoolean("trending");
        }
    }

    StoreItem(JSONObject s) {
        id = s.optLong("id"); name = s.optString("name", "Store"); category = s.optString("category", null); subcategory = s.optString("subcategory", "");
        address = s.optString("address", ""); paymentModes = s.optString("paymentModes", "");
        distanceKm = s.optDouble("distanceKm", 0); averageRating = s.optDouble("averageRating", 0); ratingCount = s.optLong("ratingCount");
        latitude = s.optDouble("latitude", 0); longitude = s.optDouble("longitude", 0);
        open = s.optBoolean("openNow"); deliveryAvailable = s.optBoolean("deliveryAvailable");
        liveTracking = s.optBoolean("liveTracking"); locationFresh = s.optBoolean("locationFresh");
        JSONArray items = s.optJSONArray("featuredProducts");
        // Entries that are not JSON objects are skipped.
        if (items != null) for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i) != null) products.add(new ProductItem(items.optJSONObject(i)));
    }

    /**
     * Shops with delivery always show Cash on Delivery; other shops label their paymentModes
     * through VendorDetailsActivity.
     */
    String paymentLabel() { return deliveryAvailable ? "Cash on Delivery" : VendorDetailsActivity.paymentLabel(paymentModes); }

    /** The product whose name holds the query, else a trending one, else the first; null with no products. */
    ProductItem featured(String query) {
        String q = query == null ? "" : query.trim().toLowerCase(Locale.US);
        // The match ignores case; with products Tea and Milk, the query "mil" returns Milk.
        if (!q.isEmpty()) for (ProductItem p : products) if (p.name.toLowerCase(Locale.US).contains(q)) return p;
        // When nothing matches, for example "xyz", a trending Milk is returned; if neither is
        // trending, Tea is returned as the first product.
        for (ProductItem p : products) if (p.trending) return p;
        return products.isEmpty() ? null : products.get(0);
    }
}
