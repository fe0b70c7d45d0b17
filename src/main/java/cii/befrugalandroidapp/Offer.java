package cii.befrugalandroidapp;

//A coupon or deal offer as parsed from the web service (WrapperActivity.parseOffer)
public class Offer extends Coupon {

    public Offer(int retailerId) {
        super(retailerId);
    }
}
