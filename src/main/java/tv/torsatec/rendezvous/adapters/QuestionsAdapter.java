/*
 * Binds a list of Question objects to rows that show the question text, its vote count, the
 * author's name and profile picture, and a like button. getView reuses a recycled row through a
 * ViewHolder stored in the view's tag, then refills every field from the question at that
 * position. The like button is live only when the current user may still vote, and a click hands
 * the question id to QuestionsList.vote. Each bind cancels the holder's previous picture load
 * before starting a new one.
 */
package tv.torsatec.rendezvous.adapters;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import fr.tallanor.framework.net.ISUAsyncImage;

import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.activities.QuestionsList;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.models.Question;

public class QuestionsAdapter extends BaseAdapter {

	/**
	 * Both drawables are loaded once in the constructor and shared by every row. likeOff marks a
	 * question that cannot be voted on, and likeOn marks one that can.
	 */
	Drawable likeOff;
	Drawable likeOn;

	ArrayList<Question> questions;
	/**
	 * Typed as QuestionsList rather than a plain Context because the like listener calls its vote
	 * method.
	 */
	QuestionsList context;
	LayoutInflater mInflater;

	public QuestionsAdapter(QuestionsList context, ArrayList<Question> questions) {
		this.questions = questions;
		this.context = context;

		mInflater = LayoutInflater.from(context);
		likeOff = context.getResources().getDrawable(R.drawable.like_off);
		likeOn = context.getResources().getDrawable(R.drawable.like);
	}
	
	@Override
	public int getCount() {
		return questions.size();
	}

	@Override
	public Question getItem(int position) {
		return questions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids stay tied to list order, not to a question's own
		// id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// A null convertView means a fresh row must be inflated and its children looked up once; a
		// non-null one is a recycled row whose lookups are already cached in the tag.
		if(convertView == null) {

			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.question_item, null);

			holder.content = (TextView)convertView.findViewById(R.id.questionContent);
			holder.nbVotes = (TextView)convertView.findViewById(R.id.nbVote);
			holder.fbName = (TextView)convertView.findViewById(R.id.fbName);
			holder.fbPicture = (ImageView)convertView.findViewById(R.id.facebookProfilePicture);
			holder.like = (ImageView)convertView.findViewById(R.id.like);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}

		final Question question = questions.get(position);
		holder.content.setText(question.content);
		holder.nbVotes.setText(""+question.votesCount);
		holder.fbName.setText(question.user.fbName);

		// Voting is disabled if the user already voted, or if a Facebook id is stored and equals
		// the question's fbId (compareTo returns 0 for equal strings). The null check skips the
		// comparison when no id is stored.
		if(question.userVoted || (Preferences.getInstance().getFacebookId() != null && question.fbId.compareTo(Preferences.getInstance().getFacebookId()) == 0)) {
			holder.like.setImageDrawable(likeOff);
			// The listener is cleared because a recycled row may still hold the vote listener from
			// a question it showed before.
			holder.like.setOnClickListener(null);
		}
		else {
			holder.like.setImageDrawable(likeOn);

			holder.like.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// question is final so the anonymous listener can capture the question bound
					// to this row.
					context.vote(question.id);
				}
			});
		}
		
		// A recycled holder may still carry the load begun for an earlier row, so it is cancelled
		// before this row's load replaces it.
		if(holder.asyncPicture != null) {
			holder.asyncPicture.cancel(true);
		}

		// The URL is built from the question author's fbId and requests the normal-size profile
		// picture.
		holder.asyncPicture = new ISUAsyncImage(context, holder.fbPicture, "http://graph.facebook.com/" + question.user.fbId + "/picture?type=normal");
		holder.asyncPicture.setAutomaticDividePixelCount(true);
		holder.asyncPicture.setMaxDividePixelCount(2);
		holder.asyncPicture.execute();

		return convertView;
	}

	private class ViewHolder {

		public TextView content;
		public TextView nbVotes;
		public TextView fbName;
		public ImageView fbPicture;

		public ImageView like;

		public ISUAsyncImage asyncPicture;
	}
}
