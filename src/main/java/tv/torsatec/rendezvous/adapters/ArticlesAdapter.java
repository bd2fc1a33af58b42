package tv.torsatec.rendezvous.adapters;

import android.content.Context;
import android.graphics.Bitmap;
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
import fr.tallanor.framework.net.ISUAsyncImage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.Article;
import tv.torsatec.rendezvous.models.Partner;

/**
 * 
 * Adapter is used by ListView Articles of Partner object. It keeps the created views
 * to avoid to recreate same views every time user scrolls up and down in the ListView.
 * Asynchronous loading is used if an article has not yet an header.
 * 
 */
public class ArticlesAdapter extends BaseAdapter {

	ArrayList<Article> articles;
	LayoutInflater mInflater = null;
	/**
	 * currentPosition, biggestPosition, slideIn and canAnimate are set here but not read by
	 * getView.
	 */
	Context context;
	int currentPosition = 0;
	int biggestPosition = 0;
	Partner partner;
	Animation slideIn;
	/**
	 * One view per position, created once and kept; getView never uses convertView, so every row
	 * stays in memory until destroy().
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
		TextView title;
		TextView subtitle;
	}
	
	/**
	 * Constructor initializes member variables. Views contains created views for ViewHolder reutilization. 
	 * @param context Context used for views creation
	 * @param articles Article array to display
	 */
	public ArticlesAdapter(Context context, ArrayList<Article> articles) {
		this.articles = new ArrayList<Article>(articles);
		// The application context is kept so the adapter does not hold a reference to the
		// activity.
		this.context = context.getApplicationContext();
		// The partner is taken from the first article, so all articles are assumed to share one
		// partner; with an empty list it stays null.
		if (articles.size() > 0) {
			partner = DataFactory.getInstance().findPartnerById(articles.get(0).getPartnerId());
		}
		mInflater = LayoutInflater.from(context);
		views = new ArrayList<View>(this.articles.size());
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
	
	/**
	 * Sets whether articles may be animated.
	 * @param canAnimate
	 */
	public void canAnimate(boolean canAnimate) {
		this.canAnimate = canAnimate;
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Article getItem(int position) {
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return articles.get(position).getId();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Empty slots are appended up to the requested position, which may skip ahead.
		while( position >= views.size() ) {
			views.add(null);
		}
		View view = views.get(position);
		if( view == null ) {
			RelativeLayout ai = (RelativeLayout) mInflater.inflate(R.layout.article_item, null);
			//Prepare view holder
			ViewHolder holder = new ViewHolder();
			holder.background = (ImageView) ai.findViewById(R.id.background);
			holder.title = (TextView) ai.findViewById(R.id.title);
			holder.subtitle = (TextView) ai.findViewById(R.id.subtitle);
			
			
			// A null header means no cropped header exists yet, so the picture is downloaded and
			// cropped asynchronously.
			Bitmap background = articles.get(position).getHeader(context);
			if (background == null) {
				ISUAsyncImage asyncImage = new ISUAsyncImage(context, holder.background, articles.get(position).getPictureUrl());
				asyncImage.setId(articles.get(position).getId());
				asyncImage.preferCache(true);
				asyncImage.setISUAsyncImageListener( new ISUAsyncImage.ISUAsyncImageListener() {
					
					@Override
					public void onImageLoaded(ISUAsyncImage isuAsyncImage) {
						Bitmap originalBmp = isuAsyncImage.getBitmap();
						// Keeps only the bottom 300 pixels (all of a shorter picture) at full
						// width; the original is recycled straight after unless it is the crop.
						int height = Math.min(300, originalBmp.getHeight());
						Bitmap bmp = Bitmap.createBitmap(originalBmp, 0, originalBmp.getHeight()-height, originalBmp.getWidth(), height, null, true);
						if (bmp != originalBmp) originalBmp.recycle();
						FileOutputStream out;
						try {
							// The crop is written to the cache as header_article_<id>.jpg and then
							// read back through getHeader, so the displayed image comes from the
							// file.
							out = new FileOutputStream(context.getCacheDir().getAbsolutePath() + "/header_article_"+isuAsyncImage.getId()+".jpg");
							bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
							out.close();
							// Looks the article up on the partner by the async image id, which
							// relies on partner being non-null.
							Bitmap background = partner.findArticleById(isuAsyncImage.getId()).getHeader(context);
							isuAsyncImage.getImageView().setImageBitmap(background);
							isuAsyncImage.getImageView().startAnimation(isuAsyncImage.getAnimation());
						} catch (IOException e) {
							Log.d("DataFactory", "Header write failed");
						}
						System.gc();
					}
					
					@Override
					public void onImageFailed(ISUAsyncImage isuAsyncImage) {
						
					}
				});
				asyncImage.execute();
			} else {
				holder.background.setImageBitmap(background);
				float scroll = 33.33f;
				// Shifts the image by 33.33 dp converted to pixels, for example about 67 pixels at
				// 320 dpi.
				scroll *= ISUTools.getScreenDensity(context)/160.0f;
				holder.background.scrollTo(0, holder.background.getBottom()+(int) scroll);
			}
			holder.title.setText(articles.get(position).getTitle());
			holder.subtitle.setText(articles.get(position).getSubtitle());
			ai.setTag(holder);
			views.set(position, ai);
			return ai;
		}
		return view;
	}
	
	/**
	 * Destroys all the views created.
	 */
	public void destroy() {
		if( views != null ) {
			// A position that was never displayed leaves a null slot, which is passed over.
			for (View v : views) {
				ViewHolder holder = v == null ? null : (ViewHolder) v.getTag();
				if( holder != null ) {
					if( holder.background != null ) {
						holder.background.setImageBitmap(null);
					}
					holder.background = null;
					holder.title = null;
					holder.subtitle = null;
				}
			}
			views.clear();
		}
		views = null;
		context = null;
		slideIn = null;
		mInflater = null;
	}
}
