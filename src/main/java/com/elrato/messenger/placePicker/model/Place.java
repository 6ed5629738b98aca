/*
 * Describes a place as a title, icon, description and coordinates. It can be built empty, from
 * fields, from a Parcel, or from a JSON place result. writeToParcel and the Parcel constructor
 * handle the five fields in the same order. CREATOR routes Parcelable.Creator calls through typed
 * helper methods.
 */
package com.elrato.messenger.placePicker.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Place implements Parcelable {
	public String title;
	public String icon;
	public String description;
	public double latitude;
	public double longitude;

	public Place() {

	}

	public Place(Parcel in) {
		title = in.readString();
		icon = in.readString();
		description = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();

	}

	public Place(String placeTitle, String placeIcon, String placeDescription, double latitude, double longitude) {
		this.title = placeTitle;
		this.icon = placeIcon;
		this.description = placeDescription;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public Place(JSONObject placeResult) {
		this.title = placeResult.optString("name");
		this.icon = placeResult.optString("icon");
		// optString gives an empty string for a missing key, so the description falls back to
		// vicinity, then to empty.
		this.description = placeResult.optString("formatted_address", placeResult.optString("vicinity"));

		// The geometry and location objects must be present. If either is missing, optJSONObject
		// returns null and the next call throws NullPointerException.
		JSONObject loc = placeResult.optJSONObject("geometry").optJSONObject("location");
		// A missing or non-numeric lat or lng yields NaN.
		this.latitude = loc.optDouble("lat");
		this.longitude = loc.optDouble("lng");
	}

	public String getTitle() {
		// Null becomes an empty string, so callers such as setText never receive null.
		return title == null ? "" : title;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getIcon() {
		return icon;
	}

	public String getDescription() {
		return description == null ? "" : description;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		return "Place{" +
				"placeTitle='" + title + '\'' +
				", placeIcon='" + icon + '\'' +
				", placeDescription='" + description + '\'' +
				", latitude=" + latitude +
				", longitude=" + longitude +
				'}';
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the Parcel constructor: three strings, then two doubles. Reordering
		// either side mixes up the fields.
		dest.writeString(title);
		dest.writeString(icon);
		dest.writeString(description);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
	}

	public static final Creator<Place> CREATOR = new Parcelable.Creator() {
		public Place createPlace(Parcel in) {
			return new Place(in);
		}

		public Place[] newPlaceArray(int size) {
			return new Place[size];
		}

		@Override
		public Object createFromParcel(Parcel in) {
			return createPlace(in);
		}

		@Override
		public Object[] newArray(int size) {
			return newPlaceArray(size);
		}
	};
}
