package com.brametix.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the CategoryNew table; categoryType holds the media type it belongs to.
 */
@Getter
@Setter
public class CategoryEntity extends AMEntity {
	private String categoryType = "";
	private String categoryGroup = "";
	private String categoryName = "";
	private String categoryNameKor = "";
	private String categoryNameJap = "";
	private String desc = "";
	private String refUrl = "";
	private String flag = "";
	private int sortNo;
	private int myRate;
	private int myTag;

	@Override
	public String getDocId() {
		return "Category_" + categoryType + "_" + categoryName;
	}
}
