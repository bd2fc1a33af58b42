/*
 * Lists geocoded address results, one text row per result. getView builds rows lazily per
 * position, caches them in views and returns the cached row on later calls, so convertView is
 * ignored.
 */
package tv.torsatec.rendezvous.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.models.GeocodedAddress;

public class PlacesResultsListAdapter extends BaseAdapter{
	
	LayoutInflater mInflater;
	ArrayList<GeocodedAddress> results;
	ArrayList<View> views;
	Context context;
	
	
	public PlacesResultsListAdapter(Context context, ArrayList<GeocodedAddress> results) {
		this.context = context;
		this.results = results;
		mInflater = LayoutInflater.from(context);
		views = new ArrayList<View>();
		// Preallocates 50 empty slots; positions beyond that are added in getView.
		for(int i = 0; i < 50; i++)
			views.add(null);
	}
	
	private class ViewHolder{
		public TextView placeAddress;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change if results are reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout layout;
		
		// Grows up to the requested position, which may skip ahead past 49.
		while(position >= views.size())
    		views.add(null);
		
		// For example, position 60 first extends views with slots 50 to 60 and then builds row 60
		// here.
		if(views.get(position) == null)
		{
			ViewHolder holder;
	        holder = new ViewHolder();
			layout = (RelativeLayout)mInflater.inflate(R.layout.place_element, null);
			holder.placeAddress = (TextView) layout.findViewById(R.id.placeAddress);
			// The address is set only when the row is built. If results later change at this
			// position, the cached row still shows the earlier text.
			holder.placeAddress.setText(results.get(position).address);
			layout.setTag(holder);
			views.set(position, layout);
		}
		else 
			layout =(RelativeLayout)views.get(position);
		
		return layout;
	}


}
