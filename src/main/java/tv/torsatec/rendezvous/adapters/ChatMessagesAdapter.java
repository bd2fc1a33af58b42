/*
 * Builds chat message rows for a conversation with one friend, using the right-hand layout for
 * messages the current user sent and the left-hand layout for the friend's. The user's name and
 * Facebook id are read from Preferences once, when the adapter is created. The message list passed
 * in is stored without copying. Every row loads the sender's profile picture asynchronously.
 */
package tv.torsatec.rendezvous.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.tallanor.framework.net.ISUAsyncImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.models.ChatMessage;
import tv.torsatec.rendezvous.models.User;

public class ChatMessagesAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	ArrayList<ChatMessage> messages;
	User friend;
	String userName;
	String facebookId;
	public ChatMessagesAdapter(Context context, User friend, ArrayList<ChatMessage> messages) {
		this.friend = friend;
		this.messages = messages;
		this.context = context;
		userName = Preferences.getInstance().getFacebookName();
		facebookId = Preferences.getInstance().getFacebookId();
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it names no particular message.
		return position;
	}
	

	
	private class ViewHolder  
	{
	    public TextView author;
	    public TextView message;
	    public TextView date;
	    public ImageView profilePicture;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every call inflates and fills a new row and starts a new
		// picture download.
		ViewHolder holder = new ViewHolder();
		ChatMessage message = messages.get(position);
		// The sender is compared with the Facebook id read from Preferences at bind time, while
		// author names and picture ids use the values cached in the constructor.
		boolean fromMe = message.senderId.compareTo(Preferences.getInstance().getFacebookId()) == 0;
		View v;
		if( fromMe ) {
			v = mInflater.inflate(R.layout.message_item_right, null);
		} else {
			v = mInflater.inflate(R.layout.message_item_left, null);
		}
        holder.author = (TextView)v.findViewById(R.id.username);
        holder.message = (TextView)v.findViewById(R.id.chatMessage);
        holder.date = (TextView)v.findViewById(R.id.publicationDate);
        holder.profilePicture= (ImageView) v.findViewById(R.id.profilePicture);
        holder.author.setText(fromMe?userName:friend.fbName);
        holder.message.setText(message.message);
        // Formats the time as day, full French month name and 24-hour time.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM HH:mm", Locale.FRANCE);
        holder.date.setText(sdf.format(message.createdAt));
        String senderFacebookId = fromMe?facebookId:friend.fbId;
		// Requests the sender's public Facebook Graph profile picture.
		ISUAsyncImage asyncProfilePicture = new ISUAsyncImage(context, holder.profilePicture, "http://graph.facebook.com/"+senderFacebookId+"/picture?type=normal");
		asyncProfilePicture.setAutomaticDividePixelCount(true);
		asyncProfilePicture.execute();
		return v;
	}

}
