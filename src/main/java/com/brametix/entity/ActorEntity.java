/*
 * Lombok generates accessors for every field. Strings start as "" and entImage as null, so unset
 * text fields never read back as null.
 */
package com.brametix.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * A row of the Actor table; its index id is the actor's name.
 */
@Getter
@Setter
public class ActorEntity extends AMEntity {
	private String entId = "";
	private String entName = "";
	private String entType = "";
	private String entGubun = "";
	private String entNation = "";
	private String debut = "";
	private String birthDate = "";
	private String entImageUrl = "";
	private String height = "";
	private String desc = "";
	private String refUrl = "";
	private String entNameKor = "";
	private String entNameJap = "";
	private String bodySize = "";
	private String cupSize = "";
	private int myRate;
	private byte[] entImage;

	@Override
	public String getDocId() {
		// Two actors with the same name share one index id.
		return entName;
	}
}
