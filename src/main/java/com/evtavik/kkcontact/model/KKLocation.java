/*
 * Chosen region as province, city and district names with its location id, plus longitude and
 * latitude; Serializable so it can be passed as a whole.
 */
package com.evtavik.kkcontact.model;

import java.io.Serializable;

/**
 * 选择的地区(省/市/区)和坐标.
 */
public class KKLocation implements Serializable {

	private String province;
	private String city;
	private String district;
	private String locationId;
	/**
	 * Both coordinates read 0.0 until they are set.
	 */
	private double longitude;
	private double latitude;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getLocationId() {
		return locationId;
	}

	public void setLocationId(String locationId) {
		this.locationId = locationId;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
}
