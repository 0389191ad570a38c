/*
 * A MyGroup row as a Lombok bean; the ids and sortNo default to 0 and the strings to "".
 */
package com.brametix.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the MyGroup table.
 */
@Getter
@Setter
public class MyGroupEntity extends AMEntity {
	private int groupId;
	private int parentGroupId;
	private int sortNo;
	private String groupName = "";
	private String status = "";
	private String mediaType = "";
	private String groupType = "";
	private String iconName = "";
	private String groupDesc = "";
	private String regDate = "";

	@Override
	public String getDocId() {
		// The numeric groupId forms the index id, e.g. group 7 gives MyGroup_7.
		return "MyGroup_" + groupId;
	}
}
