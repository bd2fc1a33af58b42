/*
 * Stores one picture of a point: its server uid, label and three sized image URLs, tied to its
 * point by a cascading foreign key. The JSON constructor sets the owner and delegates to update(),
 * which overwrites every field; nothing here saves the row.
 */
package fr.tallanor.framework.cloud.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

@Table(name = "points_pictures")
public class PointPicture extends Model {
	@Column(name = "uid")
	int uid;
	@Column(name = "label")
	String label;
	@Column(name = "thumbnail")
	String thumbPictureUrl;
	@Column(name = "normal")
	String normalPictureUrl;
	@Column(name = "large")
	String largePictureUrl;

	@Column(name = "point_id", onDelete = Column.ForeignKeyAction.CASCADE)
	Point point;

	public PointPicture() {
		super();
	}

	public PointPicture(JSONObject json, Point point) {
		this.point = point;
		update(json);
	}

	/**
	 * Missing keys become 0 for the uid and empty strings for the text fields, since optInt and
	 * optString return those defaults.
	 */
	public void update(JSONObject json) {
		this.uid = json.optInt("id");
		this.label = json.optString("label");
		this.thumbPictureUrl = json.optString("thumb");
		this.normalPictureUrl = json.optString("normal");
		this.largePictureUrl = json.optString("large");
	}

	public int getUId() {
		return this.uid;
	}

	public String getLabel() {
		return this.label;
	}

	public String getThumbPictureUrl() {
		return this.thumbPictureUrl;
	}

	public String getNormalPictureUrl() {
		return this.normalPictureUrl;
	}

	public String getLargePictureUrl() {
		return this.largePictureUrl;
	}

	public Point getPoint() {
		return this.point;
	}
}
