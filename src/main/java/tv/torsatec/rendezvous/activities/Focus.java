/*
 * Shows the focus page of one expedition. It reads an expedition id and a guest flag from the
 * launching intent, looks the expedition up in DataFactory, and shows either the guest or the host
 * description and picture. The picture loads asynchronously into the header, and the text is
 * wrapped in styled HTML for the WebView. Back leads to BonusDetail for the same expedition.
 */
package tv.torsatec.rendezvous.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import fr.tallanor.framework.net.ISUAsyncImage;

import java.util.HashMap;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Expedition;
import tv.torsatec.rendezvous.views.SideMenu;

public class Focus extends RdvEtiActivity {
	
	int expeditionId;
	Expedition expedition;
	WebView focusContent;
	boolean guest;
	ImageView backgroundHeader;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.focus);
        
        // When the check fails, nothing below is set up and the splash screen is started instead.
        if(checkDataFactoryExistence()){
	        initHeader(SideMenu.TypeModule.MOD_BONUS);        
	        
	        focusContent = (WebView)findViewById(R.id.focusContent);
	        backgroundHeader = (ImageView)findViewById(R.id.backgroundHeader);
	        
	        // A missing extra gives -1 as the id and false for guest, so the host content is the
	        // default.
	        expeditionId = getIntent().getIntExtra("expeditionId", -1);
	        guest = getIntent().getBooleanExtra("guest", false);
	        
	        expedition = DataFactory.getInstance().findExpeditionById(expeditionId);
	       
	        String text;
	        String colorText = "#D6D6D6";
	       
	        
			String focus;
			if (guest) {
				text = expedition.guestDescription;
				focus = expedition.guestPictureFocusUrl;
			}
			else {
				text = expedition.hostDescription;
				focus = expedition.hostPictureUrl;
			}
			
			ISUAsyncImage asyncPicture = new ISUAsyncImage(this, focus);
			asyncPicture.preferCache(true);
			asyncPicture.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {
				
				public void onImageLoaded(ISUAsyncImage isuAsyncImage) {
					backgroundHeader.setImageBitmap(isuAsyncImage.getBitmap());
				}
				
				public void onImageFailed(ISUAsyncImage isuAsyncImage) {}
			});
			asyncPicture.execute();
			
	        // The description goes into the body as raw HTML with light grey text. It is loaded
	        // with a null base URL, and the WebView background is made transparent so the layout
	        // behind it shows through.
	        text="<html><body style='font-family: Helvetica; color:"+colorText+"; font-size:14; a:link {color: "+colorText+";}'>"+text+"</body></html>";
	        focusContent.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);
	        focusContent.setBackgroundColor(Color.TRANSPARENT);	        
	    	HashMap<String, String> segmentation = new HashMap<String, String>();
	    	segmentation.put("expedition", expedition.guestName+" "+expedition.hostPlace);
	    	segmentation.put("type", (guest) ? "guest" : "host");
	    	
        }
        else{
        	rescueToSplashScreen(); 
        }
        
	}
	
	
	@Override
	public void onBackPressed(){		
		Intent bonusDetail = new Intent(this, BonusDetail.class);
		// BonusDetail receives the expedition under the key expedition_id; finishing afterwards
		// keeps this screen off the back stack.
		bonusDetail.putExtra("expedition_id", expedition.id);
		startActivity(bonusDetail);
		
		overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
		finish();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The null checks cover the case where onCreate took the splash-screen branch and never
		// looked up these views; clearing the bitmap and the WebView releases their content.
		if (backgroundHeader != null) {
			backgroundHeader.setImageBitmap(null);
		}
		
		if (focusContent != null) {
			focusContent.clearView();
		}
		
	}
}
