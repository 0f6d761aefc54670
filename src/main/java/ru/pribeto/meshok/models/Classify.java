/*
 * Holds one classification result: a recognition id, an upload URL and a ranked list of Top5
 * candidates. It is filled from JSON through Gson and passed between components as a Parcel.
 */
package ru.pribeto.meshok.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Classify implements Parcelable {
    final static String LOG_TAG = "Recogn:models:Classify:";

    /**
     * Gson maps the JSON key recognition_id onto this field.
     */
    @SerializedName("recognition_id")
    public int id;

    public String upload_url;
    public ArrayList<Top5> top5;

    protected Classify(Parcel in) {
        id = in.readInt();
        upload_url = in.readString();
        // The list is rebuilt through Top5.CREATOR to match writeTypedList in writeToParcel, and
        // the reads must stay in the same order as the writes.
        top5 = in.createTypedArrayList(Top5.CREATOR);
    }

    public static final Creator<Classify> CREATOR = new Creator<Classify>() {
        @Override
        public Classify createFromParcel(Parcel in) {
            return new Classify(in);
        }

        @Override
        public Classify[] newArray(int size) {
            return new Classify[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(upload_url);
        parcel.writeTypedList(top5);
    }

    public void dump() {
        Log.d(LOG_TAG, "id=" + String.valueOf(id));
        Log.d(LOG_TAG, "upload_url=" + upload_url);
        // Each candidate logs its own fields and its coin types after this object's fields.
        for (Top5 t : top5) {
            t.dump();
        }
    }
}
