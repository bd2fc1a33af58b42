/*
 * Supplies list rows for scheduled broadcasts, each with channel logo, time, day, header image,
 * guest picture, guest name and place. Rather than recycle convertView, it builds a row once per
 * position, stores it in the views list, and returns that same view on later calls. Because of
 * this, a row shows the data its Diffusion held when it was first requested. destroy clears the
 * images and holder references and nulls the adapter's fields, so getView must not be called
 * afterwards.
 */
package tv.torsatec.rendezvous.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.net.ISUAsyncImage;

import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.models.Diffusion;

public class RendezVousAdapter extends BaseAdapter {

	ArrayList<Diffusion> diffusions;
	/**
	 * Cache indexed by list position; a slot stays null until that position is first requested.
	 */
	ArrayList<View> views;
	LayoutInflater mInflater;
	Context context;

	public RendezVousAdapter(Context context, ArrayList<Diffusion> diffusions) {
		this.context = context;
		this.diffusions = diffusions;

		mInflater = LayoutInflater.from(context);

		// Init ArrayList
		views = new ArrayList<View>(diffusions.size());
	}

	@Override
	public int getCount() {
		return diffusions.size();
	}

	@Override
	public Diffusion getItem(int position) {
		return diffusions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Adds null slots up to the requested position, which may jump past the end.
		while(position >= views.size()) {
			// Each added slot is null, so the check below inflates a row only for positions not
			// yet built.
			views.add(null);
		}

		// Rows are built only once; a cached row is returned as is, whatever convertView is.
		if(views.get(position) == null) {

			RelativeLayout view = (RelativeLayout)mInflater.inflate(R.layout.rendez_vous_item, null);
			ViewHolder holder = new ViewHolder();
			holder.channelPicture = (ImageView)view.findViewById(R.id.channel);
			holder.hour = (TextView)view.findViewById(R.id.hour);
			holder.date = (TextView)view.findViewById(R.id.date);
			holder.backgroundHeader = (ImageView)view.findViewById(R.id.backgroundHeader);
			holder.guestPicture = (ImageView)view.findViewById(R.id.guestPicture);
			holder.guestName = (TextView)view.findViewById(R.id.guestName);
			holder.hostPlace = (TextView)view.findViewById(R.id.hostPlace);

			// The header and guest bitmaps come synchronously from the Expedition, unlike the
			// channel logo, which loads asynchronously.
			holder.backgroundHeader.setImageBitmap(diffusions.get(position).expedition.getHeaderExpedition(context));

			int scroll = 50;
			// The view has not been laid out yet, so getBottom() is normally 0 here and the
			// content ends up scrolled by 50 pixels.
			holder.backgroundHeader.scrollTo(0, holder.backgroundHeader.getBottom() + scroll);


			holder.guestPicture.setImageBitmap(diffusions.get(position).expedition.getGuestPicture(context));

			String date = diffusions.get(position).datetimeDiff;

			// The stored string has a literal Z, so for example a value ending in T20:45:00Z shows
			// 20:45; the next line formats the same value as a weekday, day and month name.
			holder.hour.setText(ISUTools.convertDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm", date));
			holder.date.setText(ISUTools.convertDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", "EEEE dd MMMM", date));

			ISUAsyncImage channelPicture = new ISUAsyncImage(context, holder.channelPicture, diffusions.get(position).channelUrl);
			// The logo URL is shared by rows on the same channel, so a cached copy is preferred.
			channelPicture.preferCache(true);
			channelPicture.execute();
			
			holder.guestName.setText(diffusions.get(position).expedition.guestName);
			holder.hostPlace.setText(diffusions.get(position).expedition.hostPlace);
			Log.d("ExpeditionsAdapter", "Guestname : " + holder.guestName.getText());
			Log.d("ExpeditionsAdapter", "Hostplace : " + holder.hostPlace.getText());
			view.setTag(holder);

			// The row is cached only after its holder is attached, so destroy can reach the holder
			// through the tag.
			views.set(position, view);
		}

		return views.get(position);
	}	

	/**
	 * Releases every cached row: images are cleared and holder references dropped so the views and
	 * bitmaps can be freed. Null slots left by skipped positions are passed over.
	 */
	public void destroy() {

		if(views != null) {
			for(View v : views) {
				// A position that was skipped leaves a null slot, which is passed over.
				ViewHolder holder = v == null ? null : (ViewHolder)v.getTag();
				if(holder != null) {
					if(holder.backgroundHeader != null) {
						holder.backgroundHeader.setImageBitmap(null);
						holder.guestPicture.setImageBitmap(null);
						holder.channelPicture.setImageBitmap(null);
					}
					holder.backgroundHeader = null;
					holder.guestPicture = null;
					holder.channelPicture = null;
					holder.guestName = null;
					holder.hostPlace = null;
				}
			}
			views.clear();
		}

		// After this the adapter is unusable, since getView would call methods on a null views
		// list.
		views = null;
		context = null;
		mInflater = null;
	}

	private class ViewHolder {
		ImageView channelPicture;
		TextView hour;
		TextView date;
		ImageView backgroundHeader;
		ImageView guestPicture;
		TextView guestName;
		TextView hostPlace;
		
	}
}
