/*
 * Top-level recognition response holding status flags, an error string, a result id, matched coins
 * and classifications. It is parsed from JSON and parcelled with its nested lists rebuilt through
 * their CREATORs in a fixed order. add_coins merges further results into the coins list and
 * clear_duplicate filters it. Both methods build a new list and then replace coins with it.
 */
package ru.pribeto.meshok.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Recogn implements Parcelable {
    final static String LOG_TAG = "Recogn:models:Recogn:";

    public int           success;
    public int           authenticated;
    public String        error;
    /**
     * Gson maps the JSON key mobile_result_id onto result_id.
     */
    @SerializedName("mobile_result_id")
    public long          result_id;
    public ArrayList<Coins> coins;
    public ArrayList<Classify> classify;

    /**
     * Reads in the same order writeToParcel writes, rebuilding the lists through the Coins and
     * Classify creators.
     */
    protected Recogn(Parcel in) {
        success        =in.readInt();
        authenticated  =in.readInt();
        error          =in.readString();
        result_id      =in.readLong();
        coins          =in.createTypedArrayList(Coins.CREATOR);
        classify       =in.createTypedArrayList(Classify.CREATOR);
    }

    public static final Creator<Recogn> CREATOR = new Creator<Recogn>() {
        @Override
        public Recogn createFromParcel(Parcel in) {
            return new Recogn(in);
        }

        @Override
        public Recogn[] newArray(int size) {
            return new Recogn[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(success);
        parcel.writeInt(authenticated);
        parcel.writeString(error);
        parcel.writeLong(result_id);
        parcel.writeTypedList(coins);
        parcel.writeTypedList(classify);
    }

    public void dump() {
        Log.d(LOG_TAG, "success=" + String.valueOf(success));
        Log.d(LOG_TAG, "authenticated=" + String.valueOf(authenticated));
        Log.d(LOG_TAG, "error=" + error);
        Log.d(LOG_TAG, "result_id=" + String.valueOf(result_id));
        for (Coins c : coins)
            c.dump();
        for (Classify cl : classify)
            cl.dump();
    }

    /**
     * Appends each coin from arr whose coin type id is not among the existing coins, and returns
     * true if at least one was added. For example, existing ids 3 and 7 with arr ids 7 and 9 give
     * 3, 7, 9 and return true. An arr holding only id 3 adds nothing and returns false.
     */
    public boolean add_coins(ArrayList<Coins> arr) {
        ArrayList<Coins> new_coins = new ArrayList<>();
        // Ids are recorded only for coins present before the call, so two entries in arr that
        // share a new id are both appended.
        LongSparseArray<Boolean> exist_ids = new LongSparseArray<>();
        // copy existing coins
        if (coins != null)
            for (Coins c : coins) {
                new_coins.add(c);
                exist_ids.put(c.ainet_cointype.id, true);
            }
        boolean flag_added_unique = false;
        for (Coins c : arr)
            if (!exist_ids.get(c.ainet_cointype.id, false)) {
                new_coins.add(c);
                flag_added_unique = true;
            }
        // Assigns a fresh list, so after this call coins is non-null even if it was null before.
        coins = new_coins;
        return flag_added_unique;
    }

    /**
     * Keeps only coins whose type is not flagged is_duplicate, preserving their order. A null list
     * becomes an empty one.
     */
    public void clear_duplicate() {
        ArrayList<Coins> new_coins = new ArrayList<>();
        // keep only coins not marked as duplicate
        if (coins != null)
            for (Coins c : coins)
                if (!c.ainet_cointype.is_duplicate)
                    new_coins.add(c);
        coins = new_coins;
    }
}
