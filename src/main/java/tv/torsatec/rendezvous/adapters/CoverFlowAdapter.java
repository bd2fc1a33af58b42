/*
 * Supplies image views for a cover-flow gallery from a list of pictures, loading each thumbnail
 * asynchronously. The constructor fills images with one blank ImageView per picture. createImages
 * or createReflectedImages then start one load per picture and tag each load with its index, so
 * its listener can replace the blank view in that slot. runningTasks holds loads that have started
 * but not yet reported success or failure. hasRunningTasks lets callers poll until every slot is
 * filled or has failed, and getView returns the view currently held in the slot.
 */
package tv.torsatec.rendezvous.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import fr.tallanor.framework.net.ISUAsyncImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tv.torsatec.rendezvous.models.Picture;

public class CoverFlowAdapter extends BaseAdapter {
	private Activity mContext;
	int mGalleryItemBackground;
	ArrayList<Picture> pictures;
	/**
	 * Holds one view per picture, indexed like pictures. Its size is fixed in the constructor, so
	 * pictures must not grow afterwards or images.set would go out of range.
	 */
	private ArrayList<ImageView> images;
	/**
	 * Each load is added before it starts and removed in either listener callback, so the list's
	 * size is the number of loads still pending.
	 */
	List<ISUAsyncImage> runningTasks;
	// True from createImages until its timer has started every load.
	volatile boolean creatingImages;

	public CoverFlowAdapter(Activity c, ArrayList<Picture> pictures) {
		mContext = c;
		images = new ArrayList<ImageView>(pictures.size());
		for (int a = 0; a < pictures.size(); a++)
			images.add(new ImageView(mContext));
		this.pictures = pictures;
		// Loads started on createImages' timer thread finish on the main thread.
		runningTasks = Collections.synchronizedList(new ArrayList<ISUAsyncImage>());
	}
	// Create a bitmap with reflection
	public boolean createReflectedImages() {
		// The index serves both as the load's id and as the target slot in images.
		int index = 0;
		for (Picture p : pictures) {
			ISUAsyncImage image = new ISUAsyncImage(mContext, p.thumbUrl);
			image.setId(index++);
			image.preferCache(true);
			image.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {
				
				@Override
				public void onImageLoaded(ISUAsyncImage iSUAsyncImage) {
					final int reflectionGap = 4;
					int width = iSUAsyncImage.getBitmap().getWidth();
					int height = iSUAsyncImage.getBitmap().getHeight();

					Matrix matrix = new Matrix();
					matrix.preScale(1, -1);

					// Copies the lower half of the bitmap, flipped by the matrix: for a 200x100
					// bitmap, that is rows 50 to 99.
					Bitmap reflectionImage = Bitmap.createBitmap(iSUAsyncImage.getBitmap(), 0,	height / 2, width, height / 2, matrix, false);

					// The output is one and a half times as tall as the original, with the
					// original on top and the reflection below: 200x100 becomes 200x150.
					Bitmap bitmapWithReflection = Bitmap.createBitmap(width,	(height + height / 2), Bitmap.Config.ARGB_8888);

					Canvas canvas = new Canvas(bitmapWithReflection);
					canvas.drawBitmap(iSUAsyncImage.getBitmap(), 0, 0, null);
					Paint deafaultPaint = new Paint();
					canvas.drawRect(0, height, width, height + reflectionGap, deafaultPaint);

					canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

					Paint paint = new Paint();
					LinearGradient shader = new LinearGradient(0,
							iSUAsyncImage.getBitmap().getHeight(), 0,
							bitmapWithReflection.getHeight() + reflectionGap,
							0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
					// With DST_IN, the gradient's alpha multiplies what is already drawn below the
					// original. The reflection therefore fades from alpha 0x70 to fully
					// transparent while keeping its colours.
					paint.setShader(shader);
					// Set the Transfer mode to be porter duff and destination in
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					// Draw a rectangle using the paint with our linear gradient
					canvas.drawRect(0, height, width, bitmapWithReflection.getHeight()
							+ reflectionGap, paint);

					ImageView imageView = new ImageView(mContext);
					imageView.setImageBitmap(bitmapWithReflection);

					Display display = mContext.getWindowManager()
							.getDefaultDisplay();
					Point size = new Point();
					size.x = display.getWidth();
					size.y = display.getHeight();
					// Makes a square cell sized from the display width minus 80: on a display 720
					// pixels wide, each view is 640x640.
					Gallery.LayoutParams imageViewFlowLayout = new Gallery.LayoutParams(
							size.x - 80, (size.x - 80) * 1);
					imageView.setLayoutParams(imageViewFlowLayout);
					imageView.setScaleType(ImageView.ScaleType.MATRIX);
					// Replaces the blank placeholder at the index that was set as this load's id.
					images.set(iSUAsyncImage.getId(), imageView);
					runningTasks.remove(iSUAsyncImage);
				}
				
				@Override
				public void onImageFailed(ISUAsyncImage iSUAsyncImage) {
					// A failed load leaves the blank placeholder in its slot but still leaves the
					// pending list, so hasRunningTasks can become false.
					runningTasks.remove(iSUAsyncImage);
				}
			});
			// Added before execute, since a cached image calls back within execute.
			runningTasks.add(image);
			image.execute();
		}
		return true;
	}
	
	/**
	 * Does the same per-picture loading as createReflectedImages, but each slot gets the plain
	 * thumbnail with no reflection. It returns true at once, before any load has started.
	 */
	public boolean createImages() {
		// Loading is started from a Timer thread after 10 ms instead of on the calling thread;
		// hasRunningTasks counts the loads not yet started from the call on.
		creatingImages = true;
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				int index = 0;
				for (Picture p : pictures) {
					ISUAsyncImage image = new ISUAsyncImage(mContext, p.thumbUrl);
					image.setId(index++);
					image.preferCache(true);
					image.setISUAsyncImageListener(new ISUAsyncImage.ISUAsyncImageListener() {
						
						@Override
						public void onImageLoaded(ISUAsyncImage iSUAsyncImage) {
							// Get the Information about the display
							Display display = mContext.getWindowManager()
									.getDefaultDisplay();
							Point size = new Point();
							size.x = display.getWidth();
							size.y = display.getHeight();
							ImageView imageView = new ImageView(mContext);

							imageView.setImageBitmap(iSUAsyncImage.getBitmap());

							Gallery.LayoutParams imageViewFlowLayout = new Gallery.LayoutParams(
									size.x - 80, (size.x - 80) * 1);
							imageView.setLayoutParams(imageViewFlowLayout);
							imageView.setScaleType(ImageView.ScaleType.MATRIX);
							images.set(iSUAsyncImage.getId(), imageView);
							runningTasks.remove(iSUAsyncImage);
						}
						
						@Override
						public void onImageFailed(ISUAsyncImage iSUAsyncImage) {
							runningTasks.remove(iSUAsyncImage);
						}
					});
					runningTasks.add(image);
					image.execute();
				}
				// Cleared only after every load has been added to runningTasks, so while any load
				// remains, either this flag is set or the list is non-empty.
				creatingImages = false;
			}
		};
		// Each call creates a new Timer, and with it a new thread, for a single run.
		new Timer().schedule(timerTask, 10);
		return true;
	}

	public int getRunningTasks() {
		return runningTasks.size();
	}

	public int getCount() {
		return images.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public boolean hasRunningTasks() {
		// True while the timer has not finished starting loads or while any started load is still
		// pending.
		return (creatingImages || runningTasks.size() > 0 ? true : false);
	}

	/**
	 * Halves for each step away from the centre: offset 0 gives 1, ±1 gives 0.5 and ±3 gives
	 * 0.125. The focused argument is not used.
	 */
	public float getScale(boolean focused, int offset) {
		/*
		 * Formula: 1 / (2 ^ offset)
		 */
		return Math.max(0, 1.0f / (float) Math.pow(2, Math.abs(offset)));
	}

	public View getView(int position, View view, ViewGroup parent) {
		Log.d("CoverFlowAdapter", "image at position : " + position);
		// The gallery's recycled view is ignored; the same stored view is returned for a position
		// each time.
		ImageView i = images.get(position);
		Log.d("CoverFlowAdapter", "image at position : " + position + " is " + (i == null ? "null" : "not null"));
		if (i != null) {
			i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			BitmapDrawable drawable = (BitmapDrawable) i.getDrawable();
			// Only a drawable that is present gets antialiasing, and a blank placeholder has none.
			// The cast relies on setImageBitmap having set a BitmapDrawable.
			if (drawable != null)
				drawable.setAntiAlias(true);
		} else {
			i = new ImageView(mContext);
		}
		return i;
	}

}
