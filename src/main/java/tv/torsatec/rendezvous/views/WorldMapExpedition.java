/*
 * Shows one expedition in a popup over a dimming overlay: the popup slides up from below the
 * screen while the overlay fades in, and hiding reverses both. The constructors inflate the layout
 * and build the four animators once. setExpedition fills in the text and images. showPopup then
 * wires the click listeners and starts the show pair, while hidePopup starts the hide pair. The
 * expedition button needs setActivity and setExpedition to have been called first, because it
 * reads both the activity and the expedition id.
 */
package tv.torsatec.rendezvous.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import fr.tallanor.framework.ISUTools;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.activities.ExpeditionDetail;
import tv.torsatec.rendezvous.models.Expedition;

public class WorldMapExpedition extends RelativeLayout {
	Context context;
	Activity activity;
	RelativeLayout popup;
	Button closeButton;
	Button shareQuestionButton;
	TextView label;
	View overlay;
	ObjectAnimator hidePopupAnimator;
	ObjectAnimator showPopupAnimator;
	ObjectAnimator hideOverlay;
	ObjectAnimator showOverlay;
	ImageView backgroundHeader;
	ImageView guestPicture;
	TextView guestName;
	TextView hostPlace;
	Button expeditionButton;		
	/**
	 * Set by setExpedition and read for its id when the expedition button is clicked.
	 */
	Expedition expedition;

	public WorldMapExpedition(Context context) {
		super(context);
		this.context = context;
		prepareView();
	}
	
	public WorldMapExpedition(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		prepareView();
	}
	
	public WorldMapExpedition(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		prepareView();
	}
	
	
	/**
	 * Called by every constructor, so the child views exist before setExpedition or showPopup uses
	 * them.
	 */
	public void prepareView() {
		inflate(context, R.layout.worldmap_expedition, this);
		popup = (RelativeLayout) findViewById(R.id.expedition_item);
		overlay = findViewById(R.id.mapOverlay);
		backgroundHeader = (ImageView) findViewById(R.id.backgroundHeader);
		guestPicture = (ImageView) findViewById(R.id.guestPicture);
		guestName = (TextView) findViewById(R.id.guestName);
		hostPlace = (TextView) findViewById(R.id.hostPlace);
		expeditionButton = (Button) findViewById(R.id.expeditionButton);
		
		
		// Skipped in the layout editor preview, so the animators are built only when the view runs
		// on a device.
		if (!this.isInEditMode())
		{
			// obtient les dimensions de l'écran
			WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = window.getDefaultDisplay();
			int height = display.getHeight();
			
			/*
			 * Prépare les animations
			 */
			hidePopupAnimator = ObjectAnimator.ofFloat(popup, "translationY", 0f, height);
			hidePopupAnimator.setDuration(750);
			hidePopupAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					// Once the popup is off screen, the popup and the whole component are removed
					// from layout and both click listeners are dropped. Taps then do nothing until
					// showPopup sets the listeners again.
					popup.setVisibility(View.GONE);
					overlay.setOnClickListener(null);
					expeditionButton.setOnClickListener(null);
					setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
				@Override
				public void onAnimationRepeat(Animator animation) {}
			});
			showPopupAnimator = ObjectAnimator.ofFloat(popup, "translationY", (float) height, 0f);
			showPopupAnimator.setDuration(750);
			// The views stay invisible through the 50 ms delay and become visible only in
			// onAnimationStart.
			showPopupAnimator.setStartDelay(50);
			showPopupAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					setVisibility(View.VISIBLE);
					popup.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onAnimationRepeat(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {}
				@Override
				public void onAnimationCancel(Animator animation) {}
			});

			hideOverlay = ObjectAnimator.ofFloat(overlay, "alpha", 1f, 0f);
			hideOverlay.setDuration(750);
			hideOverlay.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) 
				{
					overlay.setVisibility(View.GONE);
					// Both hide animators set the whole component GONE when they end, so whichever
					// finishes first hides it.
					setVisibility(View.GONE);
				}
				
				@Override
				public void onAnimationCancel(Animator animation) {}
				@Override
				public void onAnimationRepeat(Animator animation) {}
			});
			showOverlay = ObjectAnimator.ofFloat(overlay, "alpha", 0f, 1f);
			showOverlay.setDuration(750);
			showOverlay.setStartDelay(50);
			showOverlay.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					overlay.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animator animation) {}
				@Override
				public void onAnimationEnd(Animator animation) {}
				@Override
				public void onAnimationCancel(Animator animation) {}
			});
		}
		
	}
	
	
	/*
	 * Définit l'activité qui a créé ce popup
	 */
	public void setActivity(Activity activity)
	{
		this.activity = activity;
	}
	
	public void setExpedition(Expedition expedition)
	{
		this.expedition = expedition;
		guestName.setText(expedition.guestName);
		hostPlace.setText(expedition.hostPlace);
		
		// obtient les dimensions de l'écran
		WindowManager window = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		int width = display.getWidth();
		
		// Détermine l'image du bandeau
		float h = 200;
		// Converts 200 density-independent units into pixels by dividing the density by the 160
		// baseline. For example, a density of 320 gives a scale of 2.0 and a header 400 pixels
		// high.
		float scale = ISUTools.getScreenDensity(context) / 160f;
		h *= scale;
		// The header bitmap is stretched to the display width and the computed height, with
		// filtering enabled.
		backgroundHeader.setImageBitmap(Bitmap.createScaledBitmap(expedition.getHeaderExpedition(context), width, (int) h, true));
		guestPicture.setImageBitmap(expedition.getGuestPicture(context));
	}
	
	/*
	 * La méthode cache le popup
	 */
	public void hidePopup()
	{
		hidePopupAnimator.start();
		hideOverlay.start();
	}
	
	
	/*
	 * La méthode affiche le popup
	 */
	public void showPopup()
	{
		// Starting from INVISIBLE keeps the views laid out but hidden until the start listeners of
		// the show animators reveal them.
		setVisibility(View.INVISIBLE);
		popup.setVisibility(View.INVISIBLE);
		overlay.setVisibility(View.INVISIBLE);
		// Listeners are attached on every show because the end of the hide animation removes them.
		overlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePopup();
			}
		});
		expeditionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Appelle l'activité expedition_detail avec le bon id
				Intent intent = new Intent(activity, ExpeditionDetail.class);
				// The id is cast to long and stored under "expedition_id", so the detail screen
				// must read that extra as a long.
				intent.putExtra("expedition_id", (long) expedition.id);
				activity.startActivity(intent);
				// Finishing the calling activity takes it off the back stack, so pressing back
				// from the detail screen does not return to it.
				activity.finish();
			}
		});
		// Raises this view above its siblings so the overlay covers the rest of the screen while
		// the popup is shown.
		bringToFront();
		showPopupAnimator.start();
		showOverlay.start();
	}
	
	/*
	 * La méthode renvoie le popup
	 */
	public RelativeLayout getPopup()
	{
		return popup;
	}
	
	public Button getCloseButton()
	{
		return closeButton;
	}
	
	public Button getShareQuestionButton()
	{
		return shareQuestionButton;
	}
	
	public TextView getLabel()
	{
		return label;
	}
	
	public void destroy()
	{
		context = null;
		activity = null;
    	closeButton = null;
    	shareQuestionButton = null;
    	popup = null;
    	label = null;
    	overlay = null;
    	hidePopupAnimator = null;
    	showPopupAnimator = null;
    	hideOverlay = null;
    	showOverlay = null;
    	// The images are cleared only while the image views still exist, so a second call to
    	// destroy skips this step.
    	if (backgroundHeader!=null)
    	{
    		backgroundHeader.setImageBitmap(null);
    		guestPicture.setImageBitmap(null);
    	}
    	backgroundHeader = null;
    	guestPicture = null;
    	guestName = null;
    	hostPlace = null;
    	expeditionButton = null;
    	expedition = null;
		
	}
	
}
