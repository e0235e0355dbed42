package com.velritor.smartframe.mobile.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Wraps a Serializable so it can travel where a Parcelable is needed. Parcel.writeValue stores it
 * as a Serializable.
 */
public class ParcelableModel<T extends Serializable> implements Parcelable {

	private T data;

	public ParcelableModel(T content) {
		data = content;
		// A null content leaves classLoader null and stores null.
		if (content != null)
			classLoader = content.getClass().getClassLoader();
	}

	private ClassLoader classLoader;

	public static Parcelable.Creator<ParcelableModel> CREATOR = new Creator<ParcelableModel>() {
		@Override
		public ParcelableModel[] newArray(int size) {
			return new ParcelableModel[size];
		}

		@Override
		public ParcelableModel createFromParcel(Parcel source) {
			return new ParcelableModel(source);
		}
	};

	/**
	 * A null source leaves data null. Reading uses the app's class loader, which can resolve the
	 * app's own Serializable classes; the stored classLoader field is not used.
	 */
	public ParcelableModel(Parcel source) {
		if (source != null)
			data = (T) source.readValue(getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(data);
	}

	public T getData() {
		return data;
	}
}
