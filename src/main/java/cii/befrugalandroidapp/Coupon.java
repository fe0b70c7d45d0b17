/*
 * Serializable value object for one coupon or offer, filled through its setters after construction
 * and read through matching getters; it holds no logic beyond defaulting fields and normalising
 * the code.
 */
package cii.befrugalandroidapp;

import java.io.Serializable;

public class Coupon implements Serializable {

    private String title;
    private String code;
    private String description;
    private String id;
    private boolean saved;
    private boolean isDummy;
    private String type;
    private String url;
    private int retailerId;


    /**
     * Starts every text field empty, the type as "OnlineCoupon", and the coupon as neither saved
     * nor dummy.
     */
    public Coupon(int retailerId){
        this.title = "";
        this.code = "";
        this.description = "";
        this.id = "";
        this.saved = false;
        this.type = "OnlineCoupon";
        this.url = "";
        this.retailerId = retailerId;
        isDummy = false;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCode(String code) {
        // The literal text "null" is stored as an empty code, so getCode returns "" for it.
        this.code =code;
        if(code.equals("null")) this.code = "";
    }

    public void setDescription(String description) {
        this.description = description;
    }

    void setOfferId(String id) {
        this.id = id;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    void setRetailerId(int retailerId){
        this.retailerId = retailerId;
    }

    /**
     * The dummy flag is one-way: no member clears it once set.
     */
    void setAsDummy(){
        isDummy = true;
    }

    public int getRetailerId(){
        return retailerId;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public String getDescription(){return description;}

    String getOfferId() {
        return id;
    }

    public boolean isSaved(){return saved;}

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Reports the flag set by setAsDummy; false for every coupon until then.
     */
    boolean isDummy() { return isDummy; }
}
