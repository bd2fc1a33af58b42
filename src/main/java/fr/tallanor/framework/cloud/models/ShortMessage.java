/*
 * Holds one message of a short-message list. It is read once from JSON with no update path, is
 * deleted with its list through the cascading foreign key, and the constructor does not save it.
 */
package fr.tallanor.framework.cloud.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import org.json.JSONObject;

@Table(name = "short_messages")
public class ShortMessage extends Model {

	@Column(name = "uid")
	int uid;
	@Column(name = "content")
	String content;

	@Column(name = "short_message_list_id", onDelete = Column.ForeignKeyAction.CASCADE)
	ShortMessageList list;

	public ShortMessage() {
		super();
	}

	public ShortMessage(JSONObject json, ShortMessageList shortMessageList) {
		this.uid = json.optInt("id");
		this.content = json.optString("content");

		this.list = shortMessageList;
	}

	public int getUId() {
		return this.uid;
	}

	public String getContent() {
		return this.content;
	}
}
