/*
 * Supplies rows listing the broadcast times of diffusions, each with channel logo, time, day, and
 * a button that offers to add the broadcast to the device calendar. Like RendezVousAdapter, it
 * builds and caches one view per position and ignores convertView. When a row is built, it looks
 * up the diffusion's expedition in DataFactory and captures it with the date for the button's
 * dialog. Confirming the dialog launches a calendar edit activity prefilled with title,
 * description and start time. destroy releases the cached rows and the adapter's fields.
 */
package tv.torsatec.rendezvous.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.net.ISUAsyncImage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Diffusion;
import tv.torsatec.rendezvous.models.Expedition;

public class RendezVousDetailAdapter extends BaseAdapter {

	ArrayList<Diffusion> diffusions;
	/**
	 * Holds one built row per position, with null in slots not yet requested.
	 */
	ArrayList<View> views;
	LayoutInflater mInflater;
	Context context;

	public RendezVousDetailAdapter(Context context, ArrayList<Diffusion> diffusions) {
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

		// Grows the cache up to the requested position, which may skip ahead.
		while(position >= views.size()) {
			views.add(null);
		}

		// A cached row is reused as is, so a row's date and its button action stay fixed from its
		// first build.
		if(views.get(position) == null) {

			RelativeLayout view = (RelativeLayout)mInflater.inflate(R.layout.rendez_vous_detail_item, null);
			ViewHolder holder = new ViewHolder();
			holder.channelPicture = (ImageView)view.findViewById(R.id.channel);
			holder.hour = (TextView)view.findViewById(R.id.hour);
			holder.date = (TextView)view.findViewById(R.id.date);
			holder.calendarButton = (Button)view.findViewById(R.id.buttonCalendar);

			final String date = diffusions.get(position).datetimeDiff;
			// The expedition is resolved by id once, when the row is built, and captured for the
			// dialog; its guestName and hostPlace form the event description.
			final Expedition expedition = DataFactory.getInstance().findExpeditionById(diffusions.get(position).expeditionId);
			holder.hour.setText(ISUTools.convertDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm", date));
			holder.date.setText(ISUTools.convertDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", "EEEE dd MMMM", date));

			holder.calendarButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The dialog is built on each click and asks for confirmation before anything
					// is sent to the calendar.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					
					builder.setMessage("Voulez vous ajouter cette émission à votre agenda?")
					.setCancelable(true)
					.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Add event to agenda
							try {
								// This map is filled but not passed anywhere.
								HashMap<String, String> segmentation = new HashMap<String, String>();
								segmentation.put("expedition", expedition.guestName + " " + expedition.hostPlace);

								// ACTION_EDIT with the calendar event MIME type asks a calendar
								// app to open a prefilled new event, which the user can still
								// change or discard.
								Intent  calIntent = new Intent(Intent.ACTION_EDIT);
								calIntent.setType("vnd.android.cursor.item/event");
								calIntent.putExtra("title", "Rendez-Vous En Terre Inconnue");
								calIntent.putExtra("description", expedition.guestName + " " + expedition.hostPlace);
								
								// The 'Z' marks UTC, so the time is parsed as UTC.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.FRANCE); 
								sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
								// beginTime is milliseconds since the epoch; for a value ending in
								// T20:45:00Z the event starts at 20:45 UTC, shown in the device's
								// local time by the calendar.
								calIntent.putExtra("beginTime", sdf.parse(date).getTime());
								
								// Because the intent is started inside the try, a date that fails
								// to parse starts no activity.
								context.startActivity(calIntent);
							} catch (ParseException e) {
							}
						}
					})
					.setNegativeButton("Non", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Cancelling closes the dialog and sends nothing to the calendar.
							dialog.cancel();
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			// The logo is cached by URL and may be downscaled automatically before display.
			ISUAsyncImage channelPicture = new ISUAsyncImage(context, holder.channelPicture, diffusions.get(position).channelUrl);
			channelPicture.preferCache(true);
			channelPicture.setAutomaticDividePixelCount(true);
			channelPicture.execute();

			view.setTag(holder);

			views.set(position, view);
		}

		return views.get(position);
	}	

	/**
	 * Drops the cached rows and their holder references, clearing each channel image first; a null
	 * slot from a skipped position has no holder and is passed over.
	 */
	public void destroy() {

		if(views != null) {
			for(View v : views) {
				ViewHolder holder = v == null ? null : (ViewHolder)v.getTag();
				if(holder != null) {
					if(holder.channelPicture != null) holder.channelPicture.setImageBitmap(null);
					holder.channelPicture = null;
					holder.hour = null;
					holder.date = null;
					// The button's background drawable is cleared too, though the button reference
					// itself is kept in the holder.
					holder.calendarButton.setBackgroundDrawable(null);
				}
			}
			views.clear();
		}

		views = null;
		context = null;
		mInflater = null;
	}

	private class ViewHolder {
		ImageView channelPicture;
		TextView hour;
		TextView date;
		Button calendarButton;
	}
}
