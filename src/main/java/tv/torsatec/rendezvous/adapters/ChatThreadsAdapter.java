/*
 * Binds one row per chat thread, showing the other participant's name, the thread's message and
 * their Facebook profile picture. Rows are recycled through convertView, with a ViewHolder kept in
 * the tag. The holder also keeps the picture download started for the row, so the next bind can
 * cancel it. The thread list is held without copying.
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

import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.models.ChatThread;

public class ChatThreadsAdapter extends BaseAdapter {

	Context context;
	LayoutInflater mInflater;
	ArrayList<ChatThread> threads;
	public ChatThreadsAdapter(Context context, ArrayList<ChatThread> threads) {
		this.threads = threads;
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return threads.size();
	}

	@Override
	public ChatThread getItem(int position) {
		return threads.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, not an id taken from the thread.
		return position;
	}
	
	private class ViewHolder  
	{
	    public TextView author;
	    public TextView message;
	    public ImageView profilePicture;
	    public ISUAsyncImage profileDownload;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	
		ViewHolder holder;

		// A row is inflated only when the list has none to recycle, and otherwise the recycled
		// row's views are refilled.
		if (convertView == null) {
			holder = new ViewHolder();

			// Inflate a new view and setup the view holder for future use
			convertView = mInflater.inflate(R.layout.thread_item, null);
			holder.author = (TextView)convertView.findViewById(R.id.authorName);
			holder.message = (TextView)convertView.findViewById(R.id.lastMessage);
			holder.profilePicture  = (ImageView) convertView.findViewById(R.id.profilePicture);

			convertView.setTag(holder);
		} else {

			// View is being recycled, retrieve the viewHolder object from tag
			holder = (ViewHolder) convertView.getTag();
		}
		holder.author.setText(threads.get(position).getOpponentName());
		holder.message.setText(threads.get(position).message);
		
		// A download starts on every bind; the row's earlier one is cancelled so that it cannot
		// finish into the recycled row.
		if (holder.profileDownload != null)
			holder.profileDownload.cancel(true);
		// Loads the other participant's Facebook Graph profile picture into the row's image view.
		ISUAsyncImage asyncProfilePicture = new ISUAsyncImage(context, holder.profilePicture, "http://graph.facebook.com/"+threads.get(position).getOpponentId()+"/picture?type=normal");
		asyncProfilePicture.setAutomaticDividePixelCount(true);
		asyncProfilePicture.execute();
		// Kept so that the next bind of this row can cancel the download.
		holder.profileDownload = asyncProfilePicture;
		return convertView;
	}

}
