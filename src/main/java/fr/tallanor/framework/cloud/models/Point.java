/*
 * Stores one place of a point list and keeps its category, tags, pictos and pictures in step with
 * the JSON sent by the server. update overwrites the plain fields and reuses or saves the
 * category. For tags, pictos and pictures it loads the current relations, adds missing ones and
 * deletes those no longer listed. tags, pictos and pictures lazily load those relations plus uid
 * lookup maps that update consults.
 */
package fr.tallanor.framework.cloud.models;

import android.annotation.SuppressLint;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import fr.tallanor.framework.util.DateFactory;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "points")
@SuppressLint("UseSparseArrays")
public class Point extends Model {

    // méta
    @Column(name = "uid")
    int uid;
    /**
     * Raw server string; getUpdatedAt parses it on each call.
     */
    @Column(name = "updated_at")
    String updatedAt;

    // informations propres au lieu
    @Column(name = "title")
    String title;
    @Column(name = "subtitle")
    String subtitle;
    @Column(name = "address")
    String address;
    @Column(name = "city")
    String city;
    @Column(name = "latitude")
    double latitude;
    @Column(name = "longitude")
    double longitude;
    @Column(name = "phone")
    String phone;
    @Column(name = "email")
    String email;
    @Column(name = "website")
    String website;
    @Column(name = "twitter")
    String twitter;
    @Column(name = "facebook")
    String facebook;

    @Column(name = "description")
    String description;
    @Column(name = "schedules")
    String schedules;
    @Column(name = "category_id", onDelete = Column.ForeignKeyAction.SET_NULL)
    Category category;
    /**
     * These relation caches are not columns; tags(), pictos() and pictures() fill them lazily, and
     * update uses the maps to skip relations already present.
     */
    List<PointTag> pointTags;
    ArrayList<Tag> tags;
    HashMap<Integer, Tag> hashTags;
    List<PointPicto> pointPictos;
    ArrayList<Picto> pictos;
    HashMap<Integer, Picto> hashPictos;
    List<PointPicture> pictures;
    HashMap<Integer, PointPicture> hashPictures;

    @Column(name = "list_id", onDelete = Column.ForeignKeyAction.CASCADE)
    PointList list;

    /**
     * Constructeur vide
     */
    public Point() {
        super();
    }

    /**
     * Constructeur par JSON
     * @param pJSONObject the json object
     * @param pList the point list
     */
    public Point(JSONObject pJSONObject, PointList pList) {
        list = pList;
        uid = pJSONObject.optInt("id");
        // Saved before update so getId is set, since the join rows, pictures and delete filters
        // all use this local id.
        save();
        update(pJSONObject);
    }

    /**
     * Initialise l'objet point à partir d'un JSON
     * @param pJson JSONObject
     */
    public void update(JSONObject pJson) {
        title = pJson.optString("title");
        subtitle = pJson.optString("subtitle");
        address = pJson.optString("address");
        city = pJson.optString("city");
        email = pJson.optString("email");
        website = pJson.optString("website");
        phone = pJson.optString("phone");
        twitter = pJson.optString("twitter");
        facebook = pJson.optString("facebook");
        description = pJson.optString("description");
        schedules = pJson.optString("schedules");
        // optDouble yields NaN, not 0, when latitude or longitude is missing.
        latitude = pJson.optDouble("latitude");
        longitude = pJson.optDouble("longitude");
        updatedAt = pJson.optString("updated_at");
        // catégorie
        JSONObject jsonCategory = pJson.optJSONObject("category");
        if(jsonCategory != null) {
            category = new Category(jsonCategory, list);
            // si elle existe déjà, ne pas la recréer, et lui assigner l'id connu
            Category foundCategory = new Select().from(Category.class).where("uid = ?", category.uid).executeSingle();
            if (foundCategory == null) {
                category.save();
            } else {
                category = foundCategory;
            }
        }
        else {
            // No category in the JSON clears the link on this object.
            category = null;
        }
        // tags
        tags();
        JSONArray jsonTags = pJson.optJSONArray("tags");
        if(jsonTags != null) {
            StringBuilder uids = new StringBuilder();
            for(int i = 0; i < jsonTags.length(); i++) {
                // Separator only between entries, giving e.g. 3, 7, 9 for three tags.
                if(i > 0) {
                    uids.append(", ");
                }
                Tag tag = new Tag(jsonTags.optJSONObject(i), list);
                Log.d("Point", "tag from json => " + tag.label);
                // si le tag existe déjà, ne pas le recréer, et lui assigner l'id connu
                Tag foundTag = new Select().from(Tag.class).where("uid = ?", tag.getUId()).executeSingle();
                if (foundTag == null) {
                    tag.save();
                    foundTag = tag;
                }
                Log.d("Point", "tag from bdd => " + foundTag.label);
                // Links only tags not yet attached, keyed by server uid; a tag listed twice in the
                // JSON is linked once.
                if(hashTags.get(foundTag.getUId()) == null) {
                    // s'il n'existe pas en relation avec le point, le créer
                    PointTag pointTag = new PointTag(this, foundTag);
                    pointTag.save();
                    // et non pas 'hashTags.put(tag.getUId(), tag)'
                    hashTags.put(pointTag.tag.getUId(), pointTag.tag);
                }
                // Local row ids are collected because tag_id references the Tag row, not its uid.
                uids.append(foundTag.getId());
            }
            // Drops links to tags absent from this JSON; e.g. with local ids 3 and 7 listed, every
            // other tag link of this point goes.
            new Delete().from(PointTag.class).where("point_id = " + getId() + " and tag_id not in (" + uids.toString() + ")").execute();
        }
        else {
            // No tags key at all removes every tag link of this point.
            new Delete().from(PointTag.class).where("point_id = ?", getId()).execute();
        }
        // pictos
        pictos();
        JSONArray jsonPictos = pJson.optJSONArray("pictos");
        if(jsonPictos != null) {
            StringBuilder uids = new StringBuilder();
            for(int i = 0; i < jsonPictos.length(); i++) {
                if(i > 0) {
                    uids.append(", ");
                }
                Picto picto = new Picto(jsonPictos.optJSONObject(i), list);
                // si le Picto existe déjà, ne pas le recréer, et lui assigner l'id connu
                Picto foundPicto = new Select().from(Picto.class).where("uid = ?", picto.uid).executeSingle();
                if (foundPicto == null) {
                    picto.save();
                    foundPicto = picto;
                }
                if(hashPictos.get(foundPicto.getUId()) == null) {
                    // s'il n'existe pas en relation avec le point, le créer
                    PointPicto pointPicto = new PointPicto(this, foundPicto);
                    pointPicto.save();
                    // et non pas 'hashPictos.put(picto.getUId(), picto)'
                    hashPictos.put(pointPicto.picto.getUId(), pointPicto.picto);
                }
                // picto_id references local rows, so local ids feed the exclusion list.
                uids.append(foundPicto.getId());
            }
            new Delete().from(PointPicto.class).where("point_id = " + getId() + " and picto_id not in (" + uids.toString() + ")").execute();
        }
        else {
            // Without a pictos key every picto link of this point is removed.
            new Delete().from(PointPicto.class).where("point_id = ?", getId()).execute();
        }
        // pictures
        pictures();
        JSONArray jsonPictures = pJson.optJSONArray("picture_attachments");
        if(jsonPictures != null) {
            StringBuilder uids = new StringBuilder();
            for(int i = 0; i < jsonPictures.length(); i++) {
                if(i > 0) {
                    uids.append(", ");
                }
                // Pictures are built per point, not looked up globally; only uids missing from
                // hashPictures are added and saved.
                PointPicture picture = new PointPicture(jsonPictures.optJSONObject(i), this);
                if(hashPictures.get(picture.getUId()) == null) {
                    pictures.add(picture);
                    picture.save();
                    hashPictures.put(picture.getUId(), picture);
                }
                // Unlike tags and pictos, pictures are kept or deleted by server uid, matching the
                // uid column in the delete below.
                uids.append(picture.getUId());
            }
            new Delete().from(PointPicture.class).where("point_id = " + getId() + " and uid not in ("+uids.toString()+")").execute();
        }
        else {
            new Delete().from(PointPicture.class).where("point_id = ?", getId()).execute();
        }
    }

    public List<PointPicture> pictures() {
        // Loaded once per instance; an empty result still counts as loaded.
        if(this.pictures == null) {
            pictures = this.getMany(PointPicture.class, "point_id");
            hashPictures = new HashMap<>();
            for (PointPicture picture : pictures) {
                hashPictures.put(picture.getUId(), picture);
            }
        }
        return pictures;
    }

    public ArrayList<Tag> tags() {
        // An empty list reloads on every call, so a point without tags queries PointTag each time;
        // reloading also rebuilds hashTags.
        if(tags == null || tags.size() == 0) {
            tags = new ArrayList<>();
            pointTags = this.getMany(PointTag.class, "point_id");
            hashTags = new HashMap<>();
            for(PointTag pointTag : pointTags) {
                tags.add(pointTag.tag);
                hashTags.put(pointTag.tag.getUId(), pointTag.tag);
            }
        }
        return tags;
    }

    public ArrayList<Picto> pictos() {
        // Same lazy rule as tags(): null or empty triggers a reload and rebuilds hashPictos.
        if(pictos == null || pictos.size() == 0) {
            pictos = new ArrayList<>();
            pointPictos = this.getMany(PointPicto.class, "point_id");
            hashPictos = new HashMap<>();
            for(PointPicto pointPicto : pointPictos) {
                pictos.add(pointPicto.picto);
                hashPictos.put(pointPicto.picto.getUId(), pointPicto.picto);
            }
        }
        return pictos;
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

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getEmail() {
        return email;
    }

    public String getWebsite() {
        return website;
    }

    public String getPhone() {
        return phone;
    }

    public String getTwitter() {
        return twitter;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getDescription() {
        return description;
    }

    public String getSchedules() {
        return schedules;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Category getCategory() {
        return category;
    }

    public Date getUpdatedAt() {
        Date date;
        try {
            // Expects a timestamp with a numeric zone offset such as +0100; an empty or unparsable
            // value falls back to the current time.
            date = DateFactory.getSimpleDateFormatter("yyyy-MM-dd'T'HH:mm:ssZ", Locale.FRANCE).parse(this.updatedAt);
        } catch (ParseException e) {
            e.printStackTrace();
            date = new Date();
        }
        return date;
    }
}
