/*
 * Holds one packet record that Gson fills from JSON and ORMLite stores in the Packet table, using
 * the same snake_case key for each JSON field and database column. Getters expose only the id,
 * uid, name and data version, and two packets count as equal when their packet_uid strings match.
 */
package com.fendenia.ar.service.packet;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName="Packet")
public class Packet {

	public int getId() {
		return id;
	}
	public String getPacketUid() {
		return packetUid;
	}
	public String getName() {
		return name;
	}
	public int getDataVersion() {
		return dataVersion;
	}

	/**
	 * Marked id = true rather than generated, so the primary key is the value read from the JSON
	 * "id" key and not assigned by the database.
	 */
	@SerializedName("id")
	@DatabaseField(id = true, columnName = "id" )
	private int id;
	
	@SerializedName("packet_uid")
	@DatabaseField(columnName="packet_uid", index=true)
	private String packetUid;
	
	@SerializedName("software_id")
	@DatabaseField(columnName="software_id")
	private int softwareId;
	
	@SerializedName("thumbnail")
	@DatabaseField(columnName="thumbnail")
	private String thumbnailUrl;
	
	@SerializedName("name")
	@DatabaseField(columnName="name", index=true)
	private String name;
	
	@SerializedName("order")
	@DatabaseField(columnName="order", index=true)
	private int order;
	
	@SerializedName("data_version")
	@DatabaseField(columnName="data_version")
	private int dataVersion;
	
	@SerializedName("created_at")
	@DatabaseField(columnName="created_at")
	private Date createTime;
	
	@SerializedName("updated_at")
	@DatabaseField(columnName="updated_at")
	private Date updateTime;
	
	/**
	 * Equality ignores the id and every other column; only packetUid is compared,
	 * case-sensitively.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Packet && (((Packet)o).getPacketUid().equals(getPacketUid()));
	}
	
}
