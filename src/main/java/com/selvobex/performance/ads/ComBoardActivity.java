/*
 * Shows a full-screen interstitial image for a set delay, then hands control back through
 * ISUAdFactory.switchToMainActivity. onCreate reads the picture URL, delay, link and confirmation
 * flag from the launching Intent and takes the image only from ISUImageCache's disk cache. If the
 * image is absent, it switches back at once. A tap, when a link was given, cancels the timer,
 * optionally asks for confirmation, records the selection and opens the link in another app. Each
 * path that finishes the activity then posts to myHandler.
 */
package com.selvobex.performance.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import fr.tallanor.framework.R;
import fr.tallanor.framework.analytics.ISUCountlyUtility;

import java.util.Timer;
import java.util.TimerTask;

public class ComBoardActivity extends Activity implements View.OnClickListener {
	ImageView comboardImageView;
	boolean confirmBeforeExit;
	String adLink;
	String name;
	Timer timer;

	/**
	 * Created on the thread that builds the activity, so handleMessage runs there; the message
	 * content is ignored.
	 */
	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("Switch to Main Activity");

			ISUAdFactory.sharedInstance().switchToMainActivity(ComBoardActivity.this);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);

		comboardImageView = new ImageView(this);
		// Getting extras: assets and parameters
		String sPicturelUrl = getIntent().getStringExtra("pictureUrl");
		confirmBeforeExit = getIntent().getBooleanExtra("is_link_alert_required", false);
		adLink = getIntent().getStringExtra("link");
		name = getIntent().getStringExtra("name");

		// Reads only from disk and never downloads; a null here leads to the else branch below.
		Drawable d = ISUImageCache.getInstance().drawableFromCache(sPicturelUrl, ComBoardActivity.this);

		// Without a link the image is not clickable, so onClick, which parses adLink, only runs
		// when one was given.
		if (adLink != null) {
			comboardImageView.setOnClickListener(this);
		}

		// Loading asset, setting view and launching timer
		if (d != null) {
			System.out.println("Show Comboard & sleep");
			// A logged -1 means the Intent had no delay; the timer below then falls back to 5000
			// ms.
			Log.d("ComboardActivity", "delay: " + getIntent().getIntExtra("delay", -1));
			comboardImageView.setImageDrawable(d);
			setContentView(comboardImageView);

			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// The Timer fires on a background thread, so finishing and posting are moved
					// to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ComBoardActivity.this.finish();
							myHandler.sendEmptyMessage(0);
						}
					});
				}
			};
			timer = new Timer();
			// One-shot: runs once after the delay.
			timer.schedule(task, getIntent().getIntExtra("delay", 5000));
		} else {
			// No cached image: returns to the main flow straight away without setting a view or
			// finishing here.
			ISUAdFactory.sharedInstance().switchToMainActivity(this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// getInstance may return null, so each call through it is guarded.
		if (ISUCountlyUtility.getInstance() != null) {
			ISUCountlyUtility.getInstance().onStart();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (ISUCountlyUtility.getInstance() != null) {
			ISUCountlyUtility.getInstance().onStop();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the image from the view so its bitmap can be reclaimed; System.gc only requests a
		// collection.
		if (comboardImageView != null) {
			comboardImageView.setImageBitmap(null);
		}
		comboardImageView = null;
		System.gc();
	}

	@Override
	public void onClick(View v) {
		// Stops the pending auto-close so it cannot finish the activity while the dialog is up or
		// the link opens.
		timer.cancel();
		// With confirmation required, yes opens the link, while no or cancelling just closes the
		// ad and switches back.
		if (confirmBeforeExit) {
			new AlertDialog.Builder(ComBoardActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Avertissement")
					.setMessage("Etes-vous sûr de vouloir sortir de l'application pour consulter ce contenu?")
					.setCancelable(true)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								if (ISUCountlyUtility.getInstance() != null) {
									ISUCountlyUtility.getInstance().recordAdSelected(name, adLink, "Interstitiel");
								}
								// Any failure here, e.g. no app able to view the link, is caught
								// and printed, and the activity then stays open.
								Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(adLink));
								startActivity(viewIntent);
								ComBoardActivity.this.finish();
								myHandler.sendEmptyMessage(0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ComBoardActivity.this.finish();
							myHandler.sendEmptyMessage(0);
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							ComBoardActivity.this.finish();
							myHandler.sendEmptyMessage(0);
						}
					}).show();
		} else {
			try {
				if (ISUCountlyUtility.getInstance() != null) {
					ISUCountlyUtility.getInstance().recordAdSelected(name, adLink, "Interstitiel");
				}
				Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(adLink));
				startActivity(viewIntent);
				ComBoardActivity.this.finish();
				myHandler.sendEmptyMessage(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
