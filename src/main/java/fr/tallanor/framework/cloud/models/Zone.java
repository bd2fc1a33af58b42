/*
 * Saves a zone from JSON, then saves each of its zone_points entries as a ZonePoint row linked to
 * it and keeps them in memory. Zones read back from the database load their points by zone_id on
 * the first points() call. The zone is saved before its points so that each point gets the zone's
 * id, and none of these saves is wrapped in a transaction.
 */
package fr.tallanor.framework.cloud.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "zones")
public class Zone extends Model {
	@Column(name = "uid")
	int uid;
	@Column(name = "title")
	String title;
	@Column(name = "subtitle")
	String subtitle;
	@Column(name = "description")
	String description;

	@Column(name = "api_key")
	String apiKey;

	List<ZonePoint> points;

	public Zone() {
		super();
	}

	public Zone(JSONObject json, String apiKey) {

		this.uid = json.optInt("id");
		this.title = json.optString("title");
		this.subtitle = json.optString("subtitle");
		this.description = json.optString("description");
		this.apiKey = apiKey;

		this.save();

		this.points = new ArrayList<ZonePoint>();
		JSONArray jsonPoints = json.optJSONArray("zone_points");
		// A missing zone_points array leaves an empty list rather than null, so points() will not
		// query the database.
		if (jsonPoints != null) {
			for (int i = 0; i < jsonPoints.length(); i++) {
				ZonePoint zonePoint = new ZonePoint(
						jsonPoints.optJSONObject(i), this);
				zonePoint.save();
				this.points.add(zonePoint);
			}
		}
	}

	public List<ZonePoint> points() {
		if (this.points == null) {
			this.points = getMany(ZonePoint.class, "zone_id");
		}
		return this.points;
	}

	public int getUId() {
		return uid;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getDescription() {
		return description;
	}
}
