/*
 * A NationGroup row as a Lombok bean whose index id joins mediaType and nationGroup.
 */
package com.brametix.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the NationGroup table.
 */
@Getter
@Setter
public class NationGroupEntity extends AMEntity {
	private String mediaType = "";
	private String nationGroup = "";
	private String nationName = "";
	private String description = "";
	private String icon = "";
	private int sortNo;

	@Override
	public String getDocId() {
		return "NationGroup_" + mediaType + "_" + nationGroup;
	}

	public String getDisplayName() {
		// An empty nationName falls back to nationGroup for display.
		return nationName.isEmpty() ? nationGroup : nationName;
	}
}
