package fr.tallanor.framework.cloud.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

/**
 * One point of a zone, from zone_points[]. It is deleted with its zone through the cascade.
 */
@Table(name = "zone_points")
public class ZonePoint extends Model {
	/**
	 * The server's point id, read from "id", and 0 when that key is absent. It is separate from
	 * the row id that Model assigns.
	 */
	@Column(name = "uid")
	int uid;
	@Column(name = "latitude")
	double latitude;
	@Column(name = "longitude")
	double longitude;

	@Column(name = "zone_id", onDelete = Column.ForeignKeyAction.CASCADE)
	Zone zone;

	/**
	 * ActiveAndroid builds the rows it loads through this no-argument constructor.
	 */
	public ZonePoint() {
		super();
	}

	/**
	 * Not saved here. The zone saves it once the zone has an id. optDouble gives NaN when a
	 * coordinate is missing.
	 */
	public ZonePoint(JSONObject json, Zone zone) {
		this.uid = json.optInt("id");
		this.latitude = json.optDouble("latitude");
		this.longitude = json.optDouble("longitude");

		this.zone = zone;
	}

	public int getUId() {
		return this.uid;
	}

	public double getLatitude() {
		return this.latitude;
	}

	public double getLongitude() {
		return this.longitude;
	}

	public Zone getZone() {
		return this.zone;
	}
}
