/*
 * Holds one recognized coin match: an index pair, a percent string, the matched coin type and two
 * example image URLs. The nested Ainet_cointype is parcelled with writeParcelable. type_as_html
 * renders the coin type's title and highlights it when it is the currently selected type.
 */
package ru.pribeto.meshok.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Coins implements Parcelable {
    final static String LOG_TAG = "Recogn:models:Coins:";

    public int[] index;
    public String percent;
    public Ainet_cointype ainet_cointype;
    public String example1_url;
    public String example2_url;

    protected Coins(Parcel in) {
        index = in.createIntArray();
        percent = in.readString();
        // The Ainet_cointype class loader is needed to resolve the nested parcelable that
        // writeParcelable stored.
        ainet_cointype = in.readParcelable(Ainet_cointype.class.getClassLoader());
        example1_url = in.readString();
        example2_url = in.readString();
    }

    public static final Creator<Coins> CREATOR = new Creator<Coins>() {
        @Override
        public Coins createFromParcel(Parcel in) {
            return new Coins(in);
        }

        @Override
        public Coins[] newArray(int size) {
            return new Coins[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeIntArray(index);
        parcel.writeString(percent);
        parcel.writeParcelable(ainet_cointype, i);
        parcel.writeString(example1_url);
        parcel.writeString(example2_url);
    }

    public void dump() {
        // Only the first two entries of index are logged.
        Log.d(LOG_TAG, "index=[" + String.valueOf(index[0]) + "," + String.valueOf(index[1]) + "]");
        Log.d(LOG_TAG, "percent=" + percent);
        Log.d(LOG_TAG, "example1_url=" + example1_url);
        Log.d(LOG_TAG, "example2_url=" + example2_url);
        ainet_cointype.dump();
    }

    /**
     * Wraps the title in a lime font tag when its id equals current_cointype_id. For example, a
     * type with id 5, title T and argument 5 gives <font color="lime">T</font>, while argument 4
     * gives plain T.
     */
    public String type_as_html(int current_cointype_id) {
        String ret = "";
        if (current_cointype_id == ainet_cointype.id)
            ret += "<font color=\"lime\">" + ainet_cointype.title + "</font><br>";
        else
            ret += ainet_cointype.title + "<br>";
        // Drops the 4-character trailing <br> added above, so the result ends with the title or
        // the closing font tag.
        return ret.substring(0, ret.length() - 4);
    }
}
