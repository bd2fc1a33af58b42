/*
 * Shows partners as list rows with a header image, name and description, working on its own copy
 * of the caller's list. getView builds each position's row once, caches it in views and returns it
 * on later calls, so convertView is ignored. canAnimate is a flag set through canAnimate and
 * cleared when the slideIn animation ends. destroy releases the cached rows' bitmaps and holder
 * references and drops the context-bound fields, after which no row can be built.
 */
package tv.torsatec.rendezvous.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.tallanor.framework.ISUTools;

import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.models.Partner;

public class PartnersAdapter extends BaseAdapter{
	LayoutInflater mInflater;
	int currentPosition;
	int biggestPosition;
	ArrayList<Partner> partners;
	Context context;
	
	/**
	 * Holds one cached row per shown position, with null where a position has not yet been
	 * displayed.
	 */
	ArrayList<View> views;
	
	Animation slideIn;
	boolean canAnimate;
	
	public PartnersAdapter(Context context, ArrayList<Partner> partners)
	{
		mInflater = null;
		currentPosition = biggestPosition = 0;

		this.partners =  new ArrayList<Partner>(partners);
		this.context = context;
		mInflater = LayoutInflater.from(context);
        views = new ArrayList<View>(this.partners.size());
       
        slideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				canAnimate = false;
			}
		});
        
        canAnimate = false;
		
	}
	
	public void canAnimate(boolean canAnimate)
	{
		this.canAnimate = canAnimate;
	}
	
	private class ViewHolder {
        ImageView background;
        TextView partnerName;
        TextView partnerDescription;
    }
	
	@Override
	public int getCount() {
		return partners.size();
	}

	@Override
	public Partner getItem(int position) {
		return partners.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the partner itself, not from the position.
		return partners.get(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {		
		// Adds slots up to the requested position, which may skip ahead.
		while(position >= views.size())
    		views.add(null);
		// For example, the first call for position 2 on an empty list adds slots 0, 1 and 2, all
		// null, and then builds row 2 here.
		View layout = views.get(position);
		if(layout == null){
			ViewHolder holder;
	        layout = (RelativeLayout) mInflater.inflate(R.layout.partner_item, null);
	        holder = new ViewHolder();
	        holder.background = (ImageView) layout.findViewById(R.id.background);
	        holder.partnerName = (TextView) layout.findViewById(R.id.partnerName);
	        holder.partnerDescription = (TextView) layout.findViewById(R.id.partnerDescription);
	        
	        // The header bitmap is fetched once, when the row is built; a cached row keeps it from
	        // then on.
	        holder.background.setImageBitmap(partners.get(position).getHeader(context));
	        
	        float scroll = 33.33f;
	        
           	// Scales 33.33 by density over 160: a density of 240 gives 49.995, which is truncated
           	// to 49 pixels and added to the view's bottom as the vertical scroll.
           	scroll *= (ISUTools.getScreenDensity(context) / 160.0f);
           	Log.d("ExpeditionsAdapter", "scroll:" + scroll);
           	holder.background.scrollTo(0, holder.background.getBottom() + (int) scroll);
           	
            holder.partnerName.setText(partners.get(position).getName());
            holder.partnerDescription.setText(partners.get(position).getDescription());
            Log.d("ExpeditionsAdapter", "Guestname : " + holder.partnerName.getText());
            Log.d("ExpeditionsAdapter", "Hostplace : " + holder.partnerDescription.getText());
            layout.setTag(holder);
            
            views.set(position, layout);
		}

        return layout;
    }
	
	public void destroy(){
		if(views != null){
			for(View v : views){
				// A null slot (a position never displayed) is passed over.
				ViewHolder holder = v == null ? null : (ViewHolder)v.getTag();
				if(holder != null){
					// Clears the bitmap from the image view before the holder drops its
					// references.
					if(holder.background != null)
						holder.background.setImageBitmap(null);
					holder.background = null;
					holder.partnerName = null;
					holder.partnerDescription = null;
				}
			}
			views.clear();
		}
		// With views and mInflater set to null, getView must not be called again.
		views = null;
		context = null;
		slideIn = null;
		mInflater = null;
	}
}
