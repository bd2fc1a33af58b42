/*
 * Turns a list of comments into chat rows for a list view that alternate between a left and a
 * right layout. getView builds a new row on every call and fills in the message, username and a
 * French-locale date. It then starts an asynchronous load of the commenter's profile picture into
 * that row's image view. The comment list is held by reference, so the count and contents follow
 * the caller's list.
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
import tv.torsatec.rendezvous.models.Comment;

public class CommentsAdapter extends BaseAdapter {
	
	Context context;
	ArrayList<Comment> comments;
	LayoutInflater mInflater;
	/**
	 * Formats as a two-digit day, the full French month name, then 24-hour hours and minutes.
	 */
	SimpleDateFormat sdf;

	public CommentsAdapter(Context context, ArrayList<Comment> comments) {
		super();
		this.comments = comments;
		this.context = context;
        mInflater = LayoutInflater.from(context);
        sdf = new SimpleDateFormat("dd MMMM HH:mm", Locale.FRANCE);
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Comment getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean first;
		View view;
		ViewHolder holder;
		
		// Parity picks the side, so consecutive comments alternate: positions 0, 2 and 4 go left,
		// and 1, 3 and 5 go right.
		if(position%2 == 0)
			first = true;
		else
			first = false;
		
        // convertView is not reused, because each call inflates a new row; this keeps a row's side
        // matched to its position.
        holder = new ViewHolder();
      
        if(first)
        	view = mInflater.inflate(R.layout.comment_item_left, null);
        else
        	view = mInflater.inflate(R.layout.comment_item_right, null);
        holder.message = (TextView) view.findViewById(R.id.commentMessage);
        holder.profilePicture = (ImageView) view.findViewById(R.id.profilePicture);
        holder.username = (TextView) view.findViewById(R.id.username);
        holder.publicationDate = (TextView) view.findViewById(R.id.publicationDate);
                
        view.setTag(holder);
        
        holder.message.setText(comments.get(position).message);
        holder.username.setText(comments.get(position).username);
        holder.publicationDate.setText(sdf.format(comments.get(position).publicationDate));
             
        // The picture address is built from the comment's userId. The image view is filled when
        // the load finishes, which may be after getView has returned.
        ISUAsyncImage asyncProfilePicture = new ISUAsyncImage(context, holder.profilePicture, "http://graph.facebook.com/" + comments.get(position).userId + "/picture?type=normal");
        asyncProfilePicture.setAutomaticDividePixelCount(true);
        asyncProfilePicture.execute();
	        
		return view;
	}

	private class ViewHolder {
        public TextView message;
        public ImageView profilePicture;
        public TextView username;
        public TextView publicationDate;
    }

}
