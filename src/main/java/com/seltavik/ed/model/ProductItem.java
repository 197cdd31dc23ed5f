/*
 * Holds one purchasable product for the premium screen. It carries the display strings that
 * ProductAdapter shows as they are, including an already formatted price, and keeps the billing
 * library's SkuDetails alongside them. Values are set once in the constructor and only read
 * afterwards.
 */
package com.seltavik.ed.model;

import com.android.billingclient.api.SkuDetails;

public class ProductItem {
    private String productId;
    private String productName;
    private String type;
    private String title;
    private String description;
    private String price;
    /**
     * Kept with the display strings so a caller holding the item also has the billing library's
     * object for it.
     */
    private SkuDetails skuDetails;

    public ProductItem(String productId, String productName, String type, String title, String description,
                       String price, SkuDetails skuDetails) {
        this.productId = productId;
        this.productName = productName;
        this.type = type;
        this.title = title;
        this.description = description;
        this.price = price;
        this.skuDetails = skuDetails;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }
}
