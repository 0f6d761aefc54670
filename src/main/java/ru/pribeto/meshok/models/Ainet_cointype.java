/*
 * Holds one coin type record that can be written to and rebuilt from an Android Parcel and logged
 * field by field. Coins and Top5 nest it. A Parcel carries no field names, so the Parcel
 * constructor must read the fields in exactly the order writeToParcel writes them. Adding a field
 * means changing both methods together.
 */
package ru.pribeto.meshok.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class Ainet_cointype implements Parcelable {
    final static String LOG_TAG = "Recogn:models:Ainet_cointype:";

    public int     id;
    public String  title;
    public int     side;
    public String  parser_url;
    public int     cnt_images;
    public boolean is_duplicate;
    public String  meshok_lots_url;

    /**
     * Only CREATOR calls this constructor. is_duplicate comes back true only when the stored value
     * is 1.
     */
    protected Ainet_cointype(Parcel in) {
        id              = in.readInt();
        title           = in.readString();
        side            = in.readInt();
        parser_url      = in.readString();
        cnt_images      = in.readInt();
        is_duplicate    = in.readInt() == 1;
        meshok_lots_url = in.readString();
    }

    /**
     * Parcel helpers such as createTypedArrayList and readParcelable use this to rebuild
     * instances, which is how Coins and Top5 restore their nested coin types.
     */
    public static final Creator<Ainet_cointype> CREATOR = new Creator<Ainet_cointype>() {
        @Override
        public Ainet_cointype createFromParcel(Parcel in) {
            return new Ainet_cointype(in);
        }

        @Override
        public Ainet_cointype[] newArray(int size) {
            return new Ainet_cointype[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeInt(side);
        parcel.writeString(parser_url);
        parcel.writeInt(cnt_images);
        // The flag travels as 1 or 0, and the constructor maps it back to a boolean.
        parcel.writeInt(is_duplicate ? 1: 0);
        parcel.writeString(meshok_lots_url);
    }

    public void dump() {
        Log.d(LOG_TAG, "id=" + String.valueOf(id));
        Log.d(LOG_TAG, "tile=" + title);
        Log.d(LOG_TAG, "side=" + String.valueOf(side));
        Log.d(LOG_TAG, "parser_url=" + parser_url);
        Log.d(LOG_TAG, "cnt_images=" + String.valueOf(cnt_images));
        Log.d(LOG_TAG, "is_duplicate=" + String.valueOf(is_duplicate));
        Log.d(LOG_TAG, "meshok_lots_url=" + meshok_lots_url);
    }
}
