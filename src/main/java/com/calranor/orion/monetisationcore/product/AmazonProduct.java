/*
 * Copies an Appstore Product's sku, type, title, description and price into public fields and
 * turns them into a JSON object for the game.
 */
package com.calranor.orion.monetisationcore.product;

import com.amazon.device.iap.model.Product;
import com.calranor.orion.monetisationcore.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class AmazonProduct
{
    public String sku;
    public String type;
    public String title;
    public String description;
    public String price;

    public AmazonProduct(Product product)
    {
        this.sku = product.getSku();
        // Stored as the enum constant's name, such as CONSUMABLE.
        this.type = product.getProductType().name();
        this.title = product.getTitle();
        this.description = product.getDescription();
        // The store's display string, for example $0.99, kept as text rather than a number.
        this.price = product.getPrice();
    }

    /**
     * Builds a new object on each call from the current fields. A null field is left out of the
     * object, and a rejected put is logged with the fields after it skipped.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("sku", sku);
            json.put("type", type);
            json.put("title", title);
            json.put("description", description);
            json.put("price", price);
        }
        catch (JSONException e)
        {
            Utils.LogWarning("[AmazonProduct] " + e.getMessage());
        }
        return json;
    }
}
