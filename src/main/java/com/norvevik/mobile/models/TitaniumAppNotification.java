package com.norvevik.mobile.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.norvevik.mobile.enums.NotificationType;

import org.json.JSONException;
import org.json.JSONObject;

public class TitaniumAppNotification implements Parcelable {
    public int notificationId;
    public NotificationType type;
    public JSONObject data;

    public TitaniumAppNotification(int notificationId, NotificationType type, JSONObject data) {
        this.notificationId = notificationId;
        this.type = type;
        this.data = data;
    }

    /**
     * Reads in the order writeToParcel writes: id, type string, then data as JSON text. Changing
     * the order on either side breaks the round trip.
     */
    public TitaniumAppNotification(Parcel inputParcel) {
        this.notificationId = inputParcel.readInt();
        // A type string this enum does not recognize becomes OP_INTERCOM_UNKNOWN.
        this.type = NotificationType.getTypeFromString(inputParcel.readString());
        try {
            // Malformed JSON is rethrown unchecked, so a bad parcel fails when it is read.
            this.data = new JSONObject(inputParcel.readString());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel outParcel, int flags) {
        // type and data are both dereferenced, so neither may be null when parcelling.
        outParcel.writeInt(this.notificationId);
        outParcel.writeString(this.type.getTypeString());
        outParcel.writeString(this.data.toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creator required for class implementing the parcelable interface.
     */
    public static final Creator<TitaniumAppNotification> CREATOR = new Creator<TitaniumAppNotification>() {
        /**
         * Creates a this object from a given Parcel
         * @return A new TitaniumAppNotification object.
         */
        public TitaniumAppNotification createFromParcel(Parcel parcel) {
            return new TitaniumAppNotification(parcel);
        }
        /**
         * Creates an array of TitaniumAppNotification with a specific size
         * @return An array of TitaniumAppNotification with a specific size.
         */
        public TitaniumAppNotification[] newArray(int size) {
            return new TitaniumAppNotification[size];
        }
    };
}
