/*
 * Join row linking one point to one tag; both foreign keys cascade, so deleting either side
 * removes the link.
 */
package fr.tallanor.framework.cloud.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "points_tags")
public class PointTag extends Model {

	public PointTag() {
		super();
	}

	@Column(name = "point_id", onDelete = Column.ForeignKeyAction.CASCADE)
	Point point;
	@Column(name = "tag_id", onDelete = Column.ForeignKeyAction.CASCADE)
	Tag tag;

	public PointTag(Point point, Tag tag) {
		this.point = point;
		this.tag = tag;
	}
}
