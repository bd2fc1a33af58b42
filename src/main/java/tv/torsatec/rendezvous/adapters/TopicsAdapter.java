package tv.torsatec.rendezvous.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.models.Topic;

/**
 * Lists the forum topics with their title and publication date, in the order of the given list,
 * since TopicsList reads the same list by position on a click.
 */
public class TopicsAdapter extends BaseAdapter {

	LayoutInflater mInflater;
	ArrayList<Topic> topics;
	/**
	 * There is one formatter per adapter. It is used only from getView on the UI thread, as
	 * SimpleDateFormat is not thread-safe.
	 */
	SimpleDateFormat sdf;

	public TopicsAdapter(Context context, ArrayList<Topic> topics) {
		this.topics = topics;
		mInflater = LayoutInflater.from(context);
		// Same format as the comments, for example "05 mars 14:30".
		sdf = new SimpleDateFormat("dd MMMM HH:mm", Locale.FRANCE);
	}

	@Override
	public int getCount() {
		return topics.size();
	}

	@Override
	public Topic getItem(int position) {
		return topics.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the topic, not from the position.
		return topics.get(position).id;
	}

	private class ViewHolder {
		TextView title;
		TextView publicationDate;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// With a null parent, the layout parameters on the row's root element are not applied.
			convertView = mInflater.inflate(R.layout.topic_item, null);
			holder = new ViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.topicTitle);
			holder.publicationDate = (TextView) convertView.findViewById(R.id.topicDate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Topic topic = topics.get(position);
		holder.title.setText(topic.title);
		// Topic leaves the date null when created_time could not be parsed.
		holder.publicationDate.setText(topic.publicationDate != null ? sdf.format(topic.publicationDate) : "");
		return convertView;
	}
}
