/*
 * Parcelable pair of a store product id and its price text, so it can be put into intents or
 * bundles.
 */
package com.solrafen.snappii.iap;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A product of the app store: its id and its price text.
 */
public class SkuDetails implements Parcelable {

    private final String sku;
    private final String price;

    public SkuDetails(String sku, String price) {
        this.sku = sku;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads back in this same order: Java evaluates constructor arguments
        // left to right, so the first readString is the sku.
        dest.writeString(sku);
        dest.writeString(price);
    }

    public static final Creator<SkuDetails> CREATOR = new Creator<SkuDetails>() {
        @Override
        public SkuDetails createFromParcel(Parcel in) {
            return new SkuDetails(in.readString(), in.readString());
        }

        @Override
        public SkuDetails[] newArray(int size) {
            return new SkuDetails[size];
        }
    };
}
