/*
 * Holds one signal sample (time, state, index, cid and raw text) and lets Android carry it inside
 * a Parcel, which is how UploadValues gets its raw list out of a Bundle.
 */
package com.pribevia.qspider.data;

import android.os.Parcel;
import android.os.Parcelable;

public class RawValues implements Parcelable {
	public long time;
	public String state;
	public int index;
	public int cid;
	public String raw;
	
	public RawValues() {
		
	}
	
	public RawValues(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(time);
		dest.writeString(state);
		dest.writeInt(index);
		dest.writeInt(cid);
		dest.writeString(raw);
	}

    /**
     * Reads the fields in the order writeToParcel writes them (long, string, int, int, string), so
     * changing one side without the other shifts every later field.
     */
    private void readFromParcel(Parcel in) {
    	time = in.readLong();
    	state = in.readString();
    	index = in.readInt();
    	cid = in.readInt();
    	raw = in.readString();
    }

    public static final Parcelable.Creator<RawValues> CREATOR = new Parcelable.Creator<RawValues>() {
        public RawValues createFromParcel(Parcel in) {
            return new RawValues(in);
        }

        public RawValues[] newArray(int size) {
            return new RawValues[size];
        }
    };
}
