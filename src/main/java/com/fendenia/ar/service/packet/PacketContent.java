/*
 * Maps one content entry of a packet, a target name paired with a video and its extension, from
 * JSON through Gson and into the packet_content table through ORMLite. Two entries are equal when
 * their target names match, ignoring case.
 */
package com.fendenia.ar.service.packet;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="packet_content")
public class PacketContent {

	public String getTarget() {
		return target;
	}
	
	public String getVideo() {
		return video;
	}
	
	public String getExtension(){
		return extension;
	}
	
	@SerializedName("target_name")
	@DatabaseField(columnName="target_name", index=true)
	private String target;

	/**
	 * The only column declared nullable, and the only field without a getter.
	 */
	@SerializedName("description")
	@DatabaseField(columnName="description", canBeNull=true)
	private String description;
	
	@SerializedName("video")
	@DatabaseField(columnName="video")
	private String video;
	
	@SerializedName("extension")
	@DatabaseField(columnName="extension")
	private String extension;
	
	@Override
	public boolean equals(Object o) {
		return o instanceof PacketContent && (((PacketContent)o).getTarget().equalsIgnoreCase(getTarget()));
	}
}
