/*
 * Supplies one row per bonus expedition to a list, building each row once and keeping it in views
 * for reuse by position. The constructor copies the given list and, unless ISUTools reports debug
 * mode, drops expeditions whose availabilityDate is later than now. Each row shows the header,
 * guest picture, guest name and host place. It hides the bonus overlay when BillingController
 * reports the product purchased, the bonus is free or debug mode is on. changeTextGravity
 * right-aligns the names and places in the rows built so far.
 */
package tv.torsatec.rendezvous.adapters;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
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

import net.robotmedia.billing.BillingController;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.models.Expedition;

/**
 * Bonus adapter displays bonus expeditions.
 *
 */
public class BonusAdapter extends BaseAdapter {

	/**
	 * A filtered copy of the caller's list, so its positions can differ from the caller's.
	 */
	ArrayList<Expedition> expeditions;
	LayoutInflater mInflater = null;
	Context context;
	int currentPosition = 0;
	int biggestPosition = 0;
	Animation slideIn;
	/**
	 * Indexed by list position, with null in each slot whose row has not been built yet.
	 */
	ArrayList<View> views;
	boolean canAnimate;
	
	/**
	 * 
	 * Viewholder class used to avoid building views at each time.
	 *
	 */
	private class ViewHolder {
		ImageView background;
		ImageView guestPicture;
		TextView guestName;
		TextView hostPlace;
		RelativeLayout bonusOverlayLayout;
	}
	

	
	public BonusAdapter(Context context, ArrayList<Expedition> expeditions) {
		this.expeditions = new ArrayList<Expedition>(expeditions);
		this.context = context;
		mInflater = LayoutInflater.from(context);
		Date now = new Date();
		// Outside debug mode, expeditions whose availability date is in the future are removed
		// from the copy while the caller's list is read.
		if( ! ISUTools.isInDebugMode(context) ) {
			// Reads the caller's list but removes from the copy, so removals never shift the
			// index. For [A past, B future, C past], i visits all three and the copy ends as [A,
			// C].
			for( int i = 0 ; i < expeditions.size() ; i++ ) {
				Expedition expedition = expeditions.get(i);
				if( expedition.availabilityDate.compareTo(now) > 0 ) {
					this.expeditions.remove(expedition);
				}
			}
		}
		views = new ArrayList<View>(expeditions.size());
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
				// The listener sets canAnimate back to false whenever slideIn finishes.
				canAnimate = false;
			}
		});
		canAnimate = false;
	}
	
	public void canAnimate(boolean canAnimate) {
		this.canAnimate = canAnimate;
	}

	@Override
	public int getCount() {
		return expeditions.size();
	}

	@Override
	public Expedition getItem(int position) {
		return expeditions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return expeditions.get(position).id;
	}
	
	/**
	 * Returns item position when we give an expedition position.
	 * @param position Expedition position
	 * @return item position
	 */
	public int findPositionOfExpedition(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		while( position >= views.size() ) {
			views.add(null);
		}
		View view = views.get(position);
		// convertView is ignored, so each position keeps the one row built for it on its first
		// display.
		if( view == null ) {
			Expedition expedition = expeditions.get(position);
			RelativeLayout ei = (RelativeLayout) mInflater.inflate(R.layout.bonus_item, null);
			//Prepare view holder
			ViewHolder holder = new ViewHolder();
			holder.background = (ImageView) ei.findViewById(R.id.background);
			holder.guestPicture = (ImageView) ei.findViewById(R.id.guestPicture);
			holder.guestName = (TextView) ei.findViewById(R.id.guestName);
			holder.hostPlace = (TextView) ei.findViewById(R.id.hostPlace);
			holder.bonusOverlayLayout = (RelativeLayout) ei.findViewById(R.id.layoutBonusOverlay);

			holder.background.setImageBitmap(expedition.getHeaderExpedition(context));
			float scroll = 33.33f;
			// Converts 33.33 to pixels for the screen density. At 320 dpi it becomes 66.66, and
			// the header is scrolled to its bottom plus 66.
			scroll *= ISUTools.getScreenDensity(context)/160.0f;
			boolean purchasedItem = BillingController.isPurchased(context, expedition.inAppProductId);
			// Any one of the three conditions hides the overlay, and debug mode alone is enough.
			if( purchasedItem || expedition.freeBonus || ISUTools.isInDebugMode(context) ) {
				holder.bonusOverlayLayout.setVisibility(View.GONE);
			}
			Log.d("ExpeditionsAdapter", "scroll:"+scroll);
			holder.background.scrollTo(0, holder.background.getBottom()+(int) scroll);
		
			holder.guestPicture.setImageBitmap(expedition.getGuestPicture(context));
			holder.guestName.setText(expedition.guestName);
			holder.hostPlace.setText(expedition.hostPlace);
			Log.d("ExpeditionsAdapter", "Guestname : "+holder.guestName.getText()+","+holder.guestName.getVisibility());
			Log.d("ExpeditionsAdapter", "Hostplace : "+holder.hostPlace.getText()+","+holder.hostPlace.getVisibility());
			
			// The holder is stored in the tag so that changeTextGravity can reach the text views
			// later.
			ei.setTag(holder);
			views.set(position, ei);
			return ei;
		}
		return view;
	}
	
	public void changeTextGravity() {
		for (View view : views) {
			// Null slots belong to positions never displayed and are skipped.
			if (view != null) {
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.guestName.setGravity(Gravity.RIGHT);
				holder.hostPlace.setGravity(Gravity.RIGHT);
			}
		}
	}
}
