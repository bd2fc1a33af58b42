/*
 * Join row linking one point to one picto; both foreign keys cascade, so the row is deleted when
 * either the point or the picto is deleted.
 */
package fr.tallanor.framework.cloud.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "points_pictos")
public class PointPicto extends Model {

	public PointPicto() {
		super();
	}

	@Column(name = "point_id", onDelete = Column.ForeignKeyAction.CASCADE)
	Point point;
	@Column(name = "picto_id", onDelete = Column.ForeignKeyAction.CASCADE)
	Picto picto;

	public PointPicto(Point point, Picto picto) {
		this.point = point;
		this.picto = picto;
	}
}
