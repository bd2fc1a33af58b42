/*
 * Adapts a list of expeditions into list rows. Outside debug mode, it hides those whose
 * availability date is still in the future. The constructor works on its own copy, so later
 * changes to the caller's list are not seen. getView reuses recycled rows through a ViewHolder and
 * refills the images, guest name and place on each call. canAnimate is a flag set through
 * canAnimate and cleared when the slideIn animation ends, and destroy drops the context-bound
 * fields.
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
import java.util.Date;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.models.Expedition;

public class ExpeditionsAdapter extends BaseAdapter{
	LayoutInflater mInflater;
	int currentPosition;
	int biggestPosition;
	ArrayList<Expedition> expeditions;
	Context context;
	Animation slideIn;
	boolean canAnimate;
	
	@Override
	public int getCount() {
		return expeditions.size();
	}
	
	public ExpeditionsAdapter(Context context, ArrayList<Expedition> expeditions)
	{
		mInflater = null;
		currentPosition = biggestPosition = 0;

		// The copy is filtered while the original list is iterated, so removals never shift the
		// loop's indices.
		this.expeditions =  new ArrayList<Expedition>(expeditions);
		this.context = context;
        mInflater = LayoutInflater.from(context);
        
        Date now = new Date();
        
        if(!ISUTools.isInDebugMode(context))
        	for(int i = 0; i < expeditions.size(); i++)
        	{
        		Expedition expedition = expeditions.get(i);
        		// compareTo above zero means the date is after now, so an expedition whose date
        		// equals now stays in the list.
        		if(expedition.availabilityDate.compareTo(now) > 0)
        			this.expeditions.remove(expedition);
        	}   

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
        ImageView guestPicture;
        TextView guestName;
        TextView hostPlace;
    }
	
	@Override
	public Expedition getItem(int position) {
		return expeditions.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the expedition itself, not from the position.
		return expeditions.get(position).id;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View layout;
        ViewHolder holder;
       
        // Only freshly inflated rows get a holder and the scroll offset; recycled rows keep both
        // from their first setup.
        if (view == null) {
        	layout = (RelativeLayout) mInflater.inflate(R.layout.expedition_item, null);
	        holder = new ViewHolder();
	        holder.background = (ImageView) layout.findViewById(R.id.background);
	        holder.guestPicture = (ImageView) layout.findViewById(R.id.guestPicture);
	        holder.guestName = (TextView) layout.findViewById(R.id.guestName);
	        holder.hostPlace = (TextView) layout.findViewById(R.id.hostPlace);
            
	        float scroll = 33.33f;
	        
           	// Scales 33.33 by density over 160: a density of 320 gives 66.66, which is truncated
           	// to 66 pixels when added to the scroll.
           	scroll *= (ISUTools.getScreenDensity(context) / 160.0f);
           	Log.d("ExpeditionsAdapter", "scroll:" + scroll);
           	holder.background.scrollTo(0, holder.background.getBottom() + (int) scroll);
	        layout.setTag(holder);
        } else {
        	layout = view;
        	holder = (ViewHolder) layout.getTag();
        }
        
        // Bitmaps are fetched from the expedition on every bind, including for recycled rows.
        holder.background.setImageBitmap(expeditions.get(position).getHeaderExpedition(context));
        holder.guestPicture.setImageBitmap(expeditions.get(position).getGuestPicture(context));
        holder.guestName.setText(expeditions.get(position).guestName);
        holder.hostPlace.setText(expeditions.get(position).hostPlace);
        Log.d("ExpeditionsAdapter", "Guestname : " + holder.guestName.getText() + "," + holder.guestName.getVisibility());
        Log.d("ExpeditionsAdapter", "Hostplace : " + holder.hostPlace.getText() + "," + holder.hostPlace.getVisibility());
        return layout;
    }
	
	/**
	 * After this call, getView must not be called again, since it needs mInflater and context.
	 */
	public void destroy(){
		context = null;
		slideIn = null;
		mInflater = null;
	}
}
