/*
 * Holds one candidate from a classification's top list: neuron and group numbers, a percent
 * string, the coin types the candidate covers and an example image URL. The coin type list is
 * parcelled with writeTypedList. The class renders the type titles as HTML and also returns them
 * as a plain string array.
 */
package ru.pribeto.meshok.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

public class Top5 implements Parcelable {
    final static String LOG_TAG = "Recogn:models:Top5:";

    public int neuron;
    public int group_id;
    public String percent;
    public ArrayList<Ainet_cointype> ainet_cointypes;
    public String example_url;

    protected Top5(Parcel in) {
        neuron = in.readInt();
        group_id = in.readInt();
        percent = in.readString();
        // The list is rebuilt through Ainet_cointype.CREATOR, and the reads must follow the order
        // used in writeToParcel.
        ainet_cointypes = in.createTypedArrayList(Ainet_cointype.CREATOR);
        example_url = in.readString();
    }

    public static final Creator<Top5> CREATOR = new Creator<Top5>() {
        @Override
        public Top5 createFromParcel(Parcel in) {
            return new Top5(in);
        }

        @Override
        public Top5[] newArray(int size) {
            return new Top5[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(neuron);
        parcel.writeInt(group_id);
        parcel.writeString(percent);
        parcel.writeTypedList(ainet_cointypes);
        parcel.writeString(example_url);
    }

    public void dump() {
        Log.d(LOG_TAG, "neuron=" + String.valueOf(neuron));
        Log.d(LOG_TAG, "group_id=" + String.valueOf(group_id));
        Log.d(LOG_TAG, "percent=" + percent);
        Log.d(LOG_TAG, "example_url=" + example_url);
        for (Ainet_cointype a : ainet_cointypes)
            a.dump();
    }

    /**
     * Emits one title per line, separated by <br>, and highlights in lime the title whose id
     * equals current_cointype_id.
     */
    public String type_as_html(int current_cointype_id) {
        String ret = "";
        int count=0;
        for (Ainet_cointype a : ainet_cointypes) {
            if (current_cointype_id == a.id)
                ret += "<font color=\"lime\">" + a.title + "</font><br>";
            else
                ret += a.title + "<br>";
            count++;
            // After the sixth title, appends an ellipsis line and stops. With eight coin types,
            // the output shows six titles and then "...".
            if (count>5) {
                ret += "...<br>";
                break;
            }
        }
        // Removes the 4-character final <br>, so the text ends with the last title or with the
        // ellipsis.
        return ret.substring(0, ret.length() - 4);
    }

    /**
     * Returns one title per coin type, in list order, with no limit on the count.
     */
    public String[] types() {
        String[] a = new String[ainet_cointypes.size()];
        for (int i=0; i<ainet_cointypes.size(); i++)
            a[i] = ainet_cointypes.get(i).title;
        return a;
    }
}
