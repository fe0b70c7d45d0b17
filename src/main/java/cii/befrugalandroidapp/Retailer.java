/*
 * Holds one store's listing data as mutable fields set through setters, two of which normalize
 * their input, and orders stores alphabetically by name, ignoring case. It is Serializable, but
 * autoFillData and logo are transient, so they come back null after deserialization.
 */
package cii.befrugalandroidapp;

import android.widget.ImageView;

import java.io.Serializable;

import org.json.JSONArray;

public class Retailer implements Comparable<Retailer>, Serializable {
    private String storeName;
    private String Url;
    private String logoUrl;
    private String redirectUrl;
    private String couponUrl;
    /**
     * -1 marks an id that has not been set.
     */
    private int retailerId = -1;
    private int couponCount;
    private String cashbackRate;
    private String rule;
    private String avgSavings;
    private String wasCashback;
    private String internalName;
    private String message;
    private boolean isRestaurant;
    private String domain;
    private String terms;
    /**
     * Defaults to -1 until setReportingDelay is called.
     */
    private int reportingDelay = -1;
    private boolean usesTravelLocking = false;
    private transient JSONArray autoFillData;
    public boolean askedLogin = false;
    private transient ImageView logo;

    /**
     * The empty name keeps compareTo from failing, and such retailers sort before any named one.
     */
    public Retailer(){

        storeName = "";
    }

    /**
     * A null name is stored as given and would make compareTo throw.
     */
    public Retailer(String name){
        storeName = name;

    }

    public void setName(String n){
        storeName = n;
    }
    public void setUrl(String u){
        Url = u;
    }
    public void setLogoUrl(String l){
        if(l.indexOf("http") > -1){
            logoUrl = l;
        }else {
            logoUrl = "https:" + l;
        }
    }
    public void setRedirectUrl(String r){
        redirectUrl = r;
    }
    public void setRetailerId(int rId){
        retailerId = rId;
    }
    public void setCouponCount(int count){
        couponCount = count;
    }
    public void setCouponUrl(String u){
        couponUrl = u;
    }
    public void setCashbackRate(String rate){
        cashbackRate = rate;
        // Both null and the literal text "null" become an empty string, so this getter never
        // returns null once the setter has run.
        if(rate == null || rate.equals("null")){
            cashbackRate = "";
        }
    }

    public void setRule(String r){
        rule = r;
    }
    public void setAvgSavings(String s){
        avgSavings = s;
    }
    public void setWasCashback(String c){
        wasCashback = c;
    }
    public void setIsRestaurant(boolean r){
        isRestaurant = r;
    }
    public void setInternalName(String name){
        internalName = name;
    }
    public void setMessage(String m){
        message = m;
    }

    public void setDomain(String d){
        domain = d;
    }
    public void setTerms(String t){
        terms = t;
    }

    public void setReportingDelay(int d){
        reportingDelay = d;
    }

    public void setTravelLocking(boolean t){
        usesTravelLocking = t;
    }

    public void setAutoFillData(JSONArray a){ autoFillData = a; }


    //Get Methods:
    public String getStoreName(){ return storeName; }
    public String getUrl(){ return Url; }
    public String getLogoUrl(){ return logoUrl; }
    public String getRedirectUrl(){ return redirectUrl; }
    public int getRetailerId(){ return retailerId; }
    public int getCouponCount(){ return couponCount; }
    public String getCouponUrl(){ return couponUrl; }
    public String getCashbackRate(){ return cashbackRate; }
    public String getRule(){ return rule; }
    public String getAvgSavings(){ return avgSavings; }
    public String getWasCashback(){ return wasCashback; }
    public boolean getIsRestaurant(){ return isRestaurant; }
    public String getInternalName(){ return internalName; }
    public String getMessage(){ return message; }
    public String getDomain(){ return domain; }
    public String getTerms(){ return terms; }
    public int getReportingDelay() { return reportingDelay; }
    public boolean getUsesTravelLocking() { return usesTravelLocking; }
    public JSONArray getAutoFillData(){ return autoFillData; }

    @Override
    public int compareTo(Retailer r) {
        // Both names are lowercased with the default locale before comparison, so "apple" and
        // "Apple" compare as equal (0).
        return getStoreName().toLowerCase().compareTo(r.getStoreName().toLowerCase());
    }
}
