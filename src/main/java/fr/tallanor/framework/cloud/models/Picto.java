/*
 * Persists a picto row tied to a point list, built from JSON with an id, a label and an optional
 * picture_attachment of three image URLs. Construction sets the list then calls update, which
 * never saves; Point.update saves the picto only when no row shares its uid, and otherwise links
 * to the existing row.
 */
package fr.tallanor.framework.cloud.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

@Table(name = "pictos")
public class Picto extends Model {

    /**
     * Server id read with optInt, so 0 when id is missing; distinct from the local id of getId.
     */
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

    /**
     * Removing the owning list cascades to its pictos.
     */
    @Column(name = "list_id", onDelete = Column.ForeignKeyAction.CASCADE)
    PointList list;

    /**
     * Constructeur vide
     */
    public Picto() {
        super();
    }

    /**
     * Constructeur par JSON
     * @param pJSONObject L'objet JSON
     * @param pList La liste
     */
    public Picto(JSONObject pJSONObject, PointList pList) {
        list = pList;
        update(pJSONObject);
    }

    /**
     * Initialise l'objet Picto à partir d'un JSON
     * @param pJSON JSONObject
     */
    public void update(JSONObject pJSON) {
        uid = pJSON.optInt("id");
        label = pJSON.optString("label");
        JSONObject jsonPictureAttachment = pJSON.optJSONObject("picture_attachment");
        // A missing attachment leaves the URLs untouched; a missing key inside it gives an empty
        // string.
        if(jsonPictureAttachment != null) {
            thumbPictureUrl = jsonPictureAttachment.optString("thumb");
            normalPictureUrl = jsonPictureAttachment.optString("normal");
            largePictureUrl = jsonPictureAttachment.optString("large");
        }
    }

    public int getUId() {
        return uid;
    }

    public String getLabel() {
        return label;
    }

    public String getThumbPictureUrl() {
        return thumbPictureUrl;
    }

    public String getNormalPictureUrl() {
        return normalPictureUrl;
    }

    public String getLargePictureUrl() {
        return largePictureUrl;
    }
}
