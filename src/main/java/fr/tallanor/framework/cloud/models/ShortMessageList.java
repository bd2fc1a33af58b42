/*
 * Builds a short-message list and its messages from a JSON payload and saves them in one
 * transaction, so a failure partway through leaves neither the list nor any message stored. The
 * list object may sit under either short_messages_lists or short_message_list. Lists loaded
 * through the no-argument constructor fill their messages from the database on the first
 * messages() call.
 */
package fr.tallanor.framework.cloud.models;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Table(name = "short_message_lists")
public class ShortMessageList extends Model {
	@Column(name = "uid")
	int uid;

	@Column(name = "identifier")
	String identifier;
	@Column(name = "label")
	String label;
	@Column(name = "description")
	String description;

	@Column(name = "api_key")
	String apiKey;

	List<ShortMessage> messages;

	public ShortMessageList() {
		super();
	}

	public ShortMessageList(String apiKey, JSONObject json) {

		JSONObject jsonList = json.optJSONObject("short_messages_lists");
		if (jsonList == null) {
			jsonList = json.optJSONObject("short_message_list");
		}

		this.uid = jsonList.optInt("id");
		this.identifier = jsonList.optString("identifier");
		this.label = jsonList.optString("label");
		this.description = jsonList.optString("description");
		this.apiKey = apiKey;

		ActiveAndroid.beginTransaction();
		try {
			// Saved first so that the list has an id for each message's short_message_list_id
			// column.
			this.save();

			JSONArray jsonMessages = jsonList.optJSONArray("short_messages");
		
			this.messages = new ArrayList<ShortMessage>();
			// A list without a short_messages array has no messages.
			for ( int i = 0; jsonMessages != null && i < jsonMessages.length(); i++) {
				ShortMessage message = new ShortMessage(jsonMessages.optJSONObject(i),
						this);
				this.messages.add(message);
				message.save();
			}
		
			ActiveAndroid.setTransactionSuccessful();
		} finally {
			ActiveAndroid.endTransaction();
		}
	}

	/**
	 * Returns the messages parsed in the constructor, or loads them once by foreign key for a list
	 * read from the database.
	 */
	public List<ShortMessage> messages () {
		if (this.messages == null) {
			this.messages = getMany(ShortMessage.class, "short_message_list_id");
		}
		return this.messages;
	}

	public int getUId() {
		return this.uid;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public String getDescription() {
		return this.description;
	}
}
