/*
 * Mirrors one server-side point list in the local ActiveAndroid database and keeps its categories,
 * tags, pictos and points in step with a JSON payload. update() writes the list row first. Then,
 * for each child array, it creates, updates or deletes rows keyed by the server uid, using
 * list-and-map caches that categories(), tags(), pictos() and points() fill on first use. Point
 * changes run inside one database transaction. Points are synced either in full or, when
 * points_ids is sent, only for the points included.
 */
package fr.tallanor.framework.cloud.models;

import android.annotation.SuppressLint;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import fr.tallanor.framework.util.DateFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "point_lists")
@SuppressLint("UseSparseArrays")
public class PointList extends Model {
	@Column(name = "uid")
	int uid;
	@Column(name = "lang")
	String lang;
	@Column(name = "abbr")
	String langAbbr;
	@Column(name = "updated_at")
	String updatedAt;
	@Column(name = "api_key")
	String apiKey;

	/**
	 * In-memory caches, each filled on the first call to its matching accessor. Each list holds
	 * this list's rows, and each map indexes the same objects by server uid, so a map stays null
	 * until its accessor has run.
	 */
	List<Point> points;
	HashMap<Integer, Point> hashPoints;
	List<Category> categories;
	HashMap<Integer, Category> hashCategories;
	List<Tag> tags;
	HashMap<Integer, Tag> hashTags;
	List<Picto> pictos;
	HashMap<Integer, Picto> hashPictos;

	public PointList() {
		super();
	}

	/**
	 * Stores the key before update() so that the first save() persists it with the list row.
	 */
	public PointList(String apiKey, JSONObject json) {
		this.apiKey = apiKey;
		update(json);
	}

	/**
	 * Applies a payload only when the list is new or its translated_list updated_at is later than
	 * the stored one, so an older or equal payload changes nothing.
	 */
	public void update(JSONObject json) {
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat sdf = DateFactory.getSimpleDateFormatter(
				"yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
		JSONObject jsonList = json.optJSONObject("translated_list");
		Date updatedDate;
		try {
			updatedDate = sdf.parse(jsonList.optString("updated_at"));
		} catch (ParseException e1) {
			// An unparseable date falls back to the current time, which is later than any stored
			// date in the past and so forces an update.
			updatedDate = new Date();
			e1.printStackTrace();
		}

		// si c'est nouveau ou qu'il y a une nouvelle version à jour
		if (updatedAt == null || (getUpdatedAt().compareTo(updatedDate) < 0)) {
			Log.d("PointList", "Update de la liste");
			this.uid = jsonList.optInt("id");
			this.lang = jsonList.optString("lang");
			this.langAbbr = jsonList.optString("lang_abbr");
			this.updatedAt = jsonList.optString("updated_at");
			// Saved before any child so that getId() is set; every child delete below filters on
			// list_id equal to this id.
			this.save();

			ActiveAndroid.setLoggingEnabled(true);

			int i;

			/*
			 * categories
			 */
			JSONArray jsonCategories = json.optJSONArray("categories");
			if (jsonCategories != null) {
				Log.d("PointList", "jsonCategories is not null");
				Category category;
				// Loads the cache so that hashCategories is non-null before the loop reads it.
				categories();
				// Collects every uid sent for this list, joined with commas. For uids 3 and 7 this
				// gives "3, 7", and the delete after the loop removes this list's categories whose
				// uid is neither 3 nor 7.
				StringBuilder uids = new StringBuilder();
				for (i = 0; i < jsonCategories.length(); i++) {
					if (i > 0)
						uids.append(", ");
					// Builds a candidate only to read its uid. If that uid is already cached, the
					// cached object is updated instead and the candidate is dropped, so a uid
					// repeated in the payload updates the same object twice.
					category = new Category(jsonCategories.optJSONObject(i),
							this);
					if (hashCategories.get(category.getUId()) == null) {
						categories.add(category);
						hashCategories.put(category.getUId(), category);
					} else {
						category = hashCategories.get(category.getUId());
						category.update(jsonCategories.optJSONObject(i));
					}
					category.save();
					uids.append(category.getUId());
				}
				// on supprime toutes les categories de cette liste qui n'ont
				// pas
				// leur uid renseigné par l'api (donc supprimées côté serveur)
				new Delete().from(Category.class)
						.where("list_id = ? and uid not in (" + uids.toString()
								+ ")", this.getId())
						.execute();
			}

			Log.d("PointList", "id of list => " + getId());
			/*
			 * tags
			 */
			JSONArray jsonTags = json.optJSONArray("tags");
			if (jsonTags != null) {
				Log.d("PointList", "jsonTags not null");
				Tag tag;
				// Tags and pictos follow the same load, match-by-uid, save and
				// delete-by-missing-uid steps as categories.
				tags();
				StringBuilder uids = new StringBuilder();
				for (i = 0; i < jsonTags.length(); i++) {
					if (i > 0)
						uids.append(", ");
					tag = new Tag(jsonTags.optJSONObject(i), this);
					if (hashTags.get(tag.getUId()) == null) {
						Log.d("PointList", "ajout " + tag.label);
						tags.add(tag);
						hashTags.put(tag.getUId(), tag);
					} else {
						tag = hashTags.get(tag.getUId());
						tag.update(jsonTags.optJSONObject(i));
					}
					tag.save();
					Log.d("PointList",
							"tag id, uid => " + tag.getId() + ", "
									+ tag.getUId());
					Log.d("PointList",
							"tag size => "
									+ new Select().from(Tag.class)
											.where("list_id = ?", this.getId())
											.execute().size());
					uids.append(tag.getUId());
				}
				// on supprime toutes les tags de cette liste qui n'ont pas
				// leur
				// uid renseigné par l'api (donc supprimées côté serveur)
				new Delete().from(Tag.class)
						.where("list_id = " + getId() + " and uid not in ("
								+ uids.toString() + ")")
						.execute();

				Log.d("PointList",
						"tag size after delete => "
								+ new Select().from(Tag.class)
										.where("list_id = ?", this.getId())
										.execute().size());
			}

			/*
			 * pictos
			 */
			JSONArray jsonPictos = json.optJSONArray("pictos");
			if (jsonPictos != null) {
				Log.d("PointList", "jsonPictos is not null");
				Picto picto;
				pictos();
				StringBuilder uids = new StringBuilder();
				for (i = 0; i < jsonPictos.length(); i++) {
					if (i > 0)
						uids.append(", ");
					picto = new Picto(jsonPictos.optJSONObject(i), this);
					if (hashPictos.get(picto.getUId()) == null) {
						pictos.add(picto);
						hashPictos.put(picto.getUId(), picto);
					} else {
						picto = hashPictos.get(picto.getUId());
						picto.update(jsonPictos.optJSONObject(i));
					}
					picto.save();
					uids.append(picto.getUId());
				}
				// on supprime toutes les pictos de cette liste qui n'ont pas
				// leur
				// uid renseigné par l'api (donc supprimées côté serveur)
				new Delete().from(Picto.class)
						.where("list_id = " + getId() + " and uid not in ("
								+ uids.toString() + ")")
						.execute();
			}

			/*
			 * POINTS
			 */
			ActiveAndroid.beginTransaction();
			// Only the point changes run in this transaction; the list, category, tag and picto
			// saves above are not part of it. If anything throws before setTransactionSuccessful,
			// endTransaction in the finally block rolls the point changes back.
			try {
			JSONArray jsonPointsIds = json.optJSONArray("points_ids");
			JSONArray jsonPoints = json.optJSONArray("points");
			// Without points_ids, the points array is taken as the full set for this list. With
			// points_ids, the array holds only the points to create or update, and points_ids
			// gives the uids to keep.
			if (jsonPointsIds == null) {
				if (jsonPoints != null) {
					Log.d("PointList", "jsonPoints is not null");
					Point point;
					int uid;
					points();
					StringBuilder uids = new StringBuilder();
					for (i = 0; i < jsonPoints.length(); i++) {
						if (i > 0)
							uids.append(", ");
						// Reads the uid straight from the JSON so that an existing point is looked
						// up without building a new Point.
						uid = jsonPoints.optJSONObject(i).optInt("id");
						if (hashPoints.get(uid) == null) {
							point = new Point(jsonPoints.optJSONObject(i), this);
							points.add(point);
							hashPoints.put(uid, point);
							point.save();
						} else {
							// An existing point is updated and saved only when the payload's
							// updated_at is strictly later than its own; an unparseable payload
							// date becomes the current time and so usually wins.
							String updatedAtStr = jsonPoints.optJSONObject(i)
									.optString("updated_at");
							Date updatedAt;
							try {
								updatedAt = sdf.parse(updatedAtStr);
							} catch (ParseException e) {
								updatedAt = new Date();
								e.printStackTrace();
							}
							point = hashPoints.get(uid);
							if (updatedAt.compareTo(point.getUpdatedAt()) > 0) {
								Log.d("PointList", "Update du point "
										+ point.getTitle());
								point.update(jsonPoints.optJSONObject(i));
								point.save();
							}
						}
						// Every sent uid is recorded, whether updated or not, so that unchanged
						// points survive the delete below.
						uids.append(point.getUId());
					}
					// on supprime toutes les points de cette liste qui n'ont
					// pas
					// leur uid renseigné par l'api (donc supprimées côté
					// serveur)
					new Delete().from(Point.class)
							.where("list_id = " + getId() + " and uid not in ("
									+ uids.toString() + ")")
							.execute();
				}
			} else {
				Log.d("PointList", "Updating only matching points");
				int uid;
				Point point;
				if (jsonPoints != null) {
					Log.d("PointList", "jsonPoints is not null");
					for (i = 0; i < jsonPoints.length(); i++) {
						uid = jsonPoints.optJSONObject(i).optInt("id");
						// Looks each point up in the database by list and uid rather than through
						// the points() cache, which this branch neither loads nor changes.
						point = new Select()
								.from(Point.class)
								.where("list_id = " + getId() + " and uid = "
										+ uid).executeSingle();

						if (point == null) {
							point = new Point(jsonPoints.optJSONObject(i), this);
							Log.d("PointList",
									"Nouveau point " + point.getTitle());
						} else {
							Log.d("PointList",
									"Update du point " + point.getTitle());
							point.update(jsonPoints.optJSONObject(i));
						}
						point.save();
					}
					// on supprime toutes les points de cette liste qui n'ont
					// pas
					// leur uid renseigné par l'api (donc supprimées côté
					// serveur)
					StringBuilder ids = new StringBuilder();
					// The delete keeps the uids listed in points_ids, not those in the points
					// array; points_ids [1, 2, 5] gives "1, 2, 5". It runs only when a points
					// array is also present.
					for (i = 0; i < jsonPointsIds.length(); i++) {
						if (i > 0)
							ids.append(", ");
						ids.append(jsonPointsIds.optInt(i));
					}
					new Delete().from(Point.class)
							.where("list_id = " + getId() + " and uid not in ("
									+ ids + ")").execute();
				}
			}
			ActiveAndroid.setTransactionSuccessful();
			} finally {
				ActiveAndroid.endTransaction();
			}
		}
	}

	/**
	 * Loads this list's points once through the list_id foreign key and indexes them by uid; later
	 * calls return the cached list without querying again.
	 */
	public List<Point> points() {
		if (points == null) {
			points = getMany(Point.class, "list_id");
			hashPoints = new HashMap<Integer, Point>();
			for (Point point : points) {
				hashPoints.put(point.getUId(), point);
			}
		}
		return points;
	}

	public List<Category> categories() {
		if (categories == null) {
			categories = getMany(Category.class, "list_id");
			hashCategories = new HashMap<Integer, Category>();
			for (Category category : categories) {
				hashCategories.put(category.getUId(), category);
			}
		}
		return categories;
	}

	public List<Tag> tags() {
		if (tags == null) {
			tags = getMany(Tag.class, "list_id");
			hashTags = new HashMap<Integer, Tag>();
			for (Tag tag : tags) {
				hashTags.put(tag.getUId(), tag);
			}
		}
		return tags;
	}

	public List<Picto> pictos() {
		if (pictos == null) {
			pictos = getMany(Picto.class, "list_id");
			hashPictos = new HashMap<Integer, Picto>();
			for (Picto picto : pictos) {
				hashPictos.put(picto.getUId(), picto);
			}
		}
		return pictos;
	}

	/**
	 * Parses the stored string with the same pattern used in update(); a parse failure returns the
	 * current time.
	 */
	public Date getUpdatedAt() {
		Date date;

		try {
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat sdf = DateFactory.getSimpleDateFormatter(
					"yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE);
			date = sdf.parse(updatedAt);
		} catch (ParseException e) {
			e.printStackTrace();
			date = new Date();
		}

		return date;
	}
}
