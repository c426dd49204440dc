/*
 * One row of the locations table: a district name and its location id, both kept as strings.
 */
package com.evtavik.kkcontact.model;

/**
 * 行政区划(chinaDivision.sqlite 的 locations 表的一行).
 */
public class District {

	private String district;
	private String locationId;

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
}
