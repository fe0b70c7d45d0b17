/*
 * Plain public-field record set once by its constructor; subCategories keeps the given JSONArray
 * reference, not a copy.
 */
package cii.befrugalandroidapp;

import org.json.JSONArray;

//Holds a category's name, id and subcategories
public class CategoryHolder {

    public String categoryName;
    public int categoryId;
    public JSONArray subCategories;

     public CategoryHolder(String name, int id, JSONArray subs){
        this.categoryName = name;
        this.categoryId = id;
        this.subCategories = subs;
    }
}
