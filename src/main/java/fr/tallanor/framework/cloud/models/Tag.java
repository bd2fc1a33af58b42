/*
 * Stores one tag of a point list: its server uid, label and optional picture URLs, tied to the
 * list by a cascading foreign key. The JSON constructor sets the list and delegates to update();
 * PointList saves the tags itself.
 */
package fr.tallanor.framework.cloud.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

@Table(name = "tags")
public class Tag extends Model {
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

	@Column(name = "list_id", onDelete = Column.ForeignKeyAction.CASCADE)
	PointList list;

	public Tag() {
		super();
	}

	public Tag(JSONObject json, PointList list) {
		this.list = list;
		update(json);
	}

	public void update(JSONObject json) {
		this.uid = json.optInt("id");
		this.label = json.optString("label");

		JSONObject jsonPictureAttachment = json
				.optJSONObject("picture_attachment");
		// Without a picture_attachment object the previous URLs are kept, so a tag whose
		// attachment disappears from the payload keeps its old URLs locally.
		if (jsonPictureAttachment != null) {
			this.thumbPictureUrl = jsonPictureAttachment.optString("thumb");
			this.normalPictureUrl = jsonPictureAttachment.optString("normal");
			this.largePictureUrl = jsonPictureAttachment.optString("large");
		}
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
}
