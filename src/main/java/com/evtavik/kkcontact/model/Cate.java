/*
 * Product category record with a numeric id and a display name, marked Serializable so an instance
 * can be serialized whole.
 */
package com.evtavik.kkcontact.model;

import java.io.Serializable;

/**
 * 商品分类.
 */
public class Cate implements Serializable {

	private int cateId;
	private String name;

	public int getCateId() {
		return cateId;
	}

	public void setCateId(int cateId) {
		this.cateId = cateId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
