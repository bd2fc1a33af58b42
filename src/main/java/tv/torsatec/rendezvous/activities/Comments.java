/*
 * Shows the comments of one Facebook post, taken as a forum topic, and lets the user add one. The
 * topic is found from the "post_id" extra, and loading takes two chained requests. requestComments
 * fetches the post from the Graph API to read its total comment count, then getComments fetches
 * the comments edge, rebuilds the adapter and scrolls to the last item. Publishing needs a valid
 * Facebook session; if there is none, requestFacebookConnect authorizes, stores the token in
 * Preferences and calls publishComment again. A successful post reloads the list. All steps share
 * the one loadingDialog field, and each request attaches its own cancel listener to it.
 */
package tv.torsatec.rendezvous.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvobex.performance.ads.ISUAdFactory;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUFacebookRequest;
import fr.tallanor.framework.net.ISUHttpRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.CommentsAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.models.Comment;
import tv.torsatec.rendezvous.models.Topic;
import tv.torsatec.rendezvous.views.SideMenu;

public class Comments extends RdvEtiActivity {
	public static final String TAG = "Comments";
	
	RelativeLayout headerListView;
	Button moreCommentsButton;
	
	ProgressDialog loadingDialog;
	boolean firstCommentLoad = true;
	boolean canRemoveHeader = false;
	
	/**
	 * Variables initilisees depuis les extras de l'intent
	 */
	Topic topic;
	
	/**
	 * Vues
	 */
	TextView question;
	CommentsAdapter adapter;
	ListView commentsList;
	EditText editComment;
	Button sendCommentButton;
	
	/**
	 * Donnees
	 */
	int offset =0;
	/**
	 * offset and limit are sent as query parameters by getPostInfos; getComments sets offset back
	 * to 0 before its own request.
	 */
	int limit = 50;
	int totalComments = 0;
	int lastShownComments = 0;
	
	/**
	 * Listeners
	 */
	private View.OnClickListener sendCommentClickListener = new View.OnClickListener(){
		public void onClick(View v){
			// More than five characters are required, so "hello" (5) is refused with a toast and
			// "hello!" (6) is accepted.
			if(editComment.getText().toString().length()>5){
				// With a valid session the comment goes out at once; otherwise authorization runs
				// first and its onComplete calls publishComment.
				if(DataFactory.getInstance().facebookInstance.isSessionValid())
					publishComment();
				else 
					requestFacebookConnect();
			}
			else
				Toast.makeText(Comments.this, "Votre commentaire est trop court!", Toast.LENGTH_SHORT).show();
		}
	};
	
	private View.OnClickListener refreshButtonClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			requestComments(false);
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comments);
		
		if(checkDataFactoryExistence()){
			initHeader(SideMenu.TypeModule.MOD_FORUM);
			
			String postId = getIntent().getStringExtra("post_id");
			topic = DataFactory.getInstance().findTopicByPostId(postId);
			
			question = (TextView)findViewById(R.id.question);
			commentsList = (ListView)findViewById(R.id.commentsList);
			editComment = (EditText)findViewById(R.id.editComment);
			sendCommentButton = (Button)findViewById(R.id.sendComment);
			/**
			 * Creation de la vue pour le bouton "plus de commentaires"
			 */
			headerListView = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.comments_header_view, null);
			moreCommentsButton =(Button)headerListView.findViewById(R.id.moreCommentsButton);
			/**
			 * Assignation des listeners
			 */
			sendCommentButton.setOnClickListener(sendCommentClickListener);
	
			// With no topic for the given post id, the screen goes straight back to TopicsList and
			// finishes.
			if(topic==null)
				goBack();
			else {
				question.setText(topic.title);
	
				// The header is added before any setAdapter call, an order older Android versions
				// require for ListView headers.
				commentsList.addHeaderView(headerListView);
				moreCommentsButton.setVisibility(View.GONE);
	
				headerView.enableRefreshButton();
				headerView.setRefreshButtonListener(refreshButtonClick);
				
				// Comments cached on the topic from an earlier load are shown at once while the
				// fresh request runs.
				if(topic.comments!=null){ 
					adapter = new CommentsAdapter(Comments.this,topic.comments);
					commentsList.setAdapter(adapter);
				}
				requestComments(false);
				commentsList.setDivider(null);
				
				HashMap<String, String> segmentation = new HashMap<String, String>();
		        segmentation.put("topic", topic.title);
		        
				ISUCountlyUtility.getInstance().recordPageView("Détail d'une conversation FB");
				ISUAdFactory.sharedInstance().displayAdForScreen(this,R.id.performanceAd,"Comments");
			}
		}
		else
			rescueToSplashScreen();
	}
	
	public void requestComments(final boolean published){
		// The dialog is cancelable, so the back key cancels the pending request through the
		// listener that getPostInfos attaches.
		loadingDialog = ProgressDialog.show(this, "", "Chargement des commentaires...", true);
		loadingDialog.setCancelable(true);
		
		getPostInfos(new ISUHttpRequest.ISUHttpRequestListener(){

			@Override
			public void onISUHttpRequestFailed(String error) {
				Log.d(TAG, "onRequestFailed : "+error);
				if(loadingDialog!=null&&loadingDialog.isShowing())
					loadingDialog.dismiss();
				Toast.makeText(Comments.this, "Il y a eu une erreur, vérifiez votre connexion et réessayez!", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onISUHttpRequestCompleted(ISUHttpRequest request) {
				Log.d(TAG, "onRequestCompleted : "+request.getResult());
				
				try {
					// If "comments" is missing, getJSONObject throws; the catch sends this to the
					// failure path, which dismisses the dialog and shows the error toast.
					JSONObject comments = request.getJSONResult().getJSONObject("comments");
					
					int count = 0;
					if(comments!=null){
						JSONObject summary = comments.optJSONObject("summary");
						if(summary!=null){
							// optInt gives 0 when "total_count" is absent, so a post without a
							// summary still goes on to getComments with a count of 0.
							count = summary.optInt("total_count");
						}
					}
					totalComments = count;
					getComments(count,published);
					
				} catch (JSONException e) {
					e.printStackTrace();
					onISUHttpRequestFailed(e.getMessage());
				}
			}

		});
	}
	
	public void getPostInfos(ISUHttpRequest.ISUHttpRequestListener listener){
		
		final ISUHttpRequest fbRequest = new ISUHttpRequest("https://graph.facebook.com/"+topic.postId);
		
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("offset", ""+offset);
		params.put("limit", ""+limit);
		params.put("access_token",Uri.encode("YOUR_APP_ID|YOUR_APP_SECRET"));
		// The field list asks Graph for one like and ten comments, each with a summary; only the
		// comments summary's total_count is read from the answer.
		params.put("fields","type,story,message,from,updated_time,picture,object_id,link,name,description,caption,likes.limit(1).summary(true),comments.limit(10).summary(true)");
		
		fbRequest.setGetParams(params);
		fbRequest.parseJSONAsynchronously(true);
		// getComments later replaces this listener with its own, so a cancel always aborts
		// whichever request is currently running.
		if(loadingDialog!=null)
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				fbRequest.cancel(true);
			}
			
		});
		
		fbRequest.setISUHttpRequestListener(listener);
		fbRequest.execute();
	}
	
	public void getComments(int count, final boolean afterPublishing) {
		//Le offset correspond au nombre de commentaires mois les limits qu'on veut avoir
		Bundle bundle = new Bundle();
		offset = count - limit;
		offset = 0;
		
		// The comments edge is read from offset 0 with a limit of 1000, so one page can return up
		// to 1000 comments whatever count was reported.
		bundle.putString("limit", String.valueOf(1000));
		bundle.putString("offset", String.valueOf(offset));
		// Reads through DataFactory's facebookCommentInstance, while publishComment posts through
		// facebookInstance.
		final ISUFacebookRequest fbRequest = new ISUFacebookRequest(DataFactory.getInstance().facebookCommentInstance,topic.postId+"/comments",bundle,new ISUFacebookRequest.ISUFacebookListener(){

			@Override
			public void onRequestCompleted(String response) {
				Log.d(TAG, "onRequestCompleted : "+response);
				
				ArrayList<Comment> comments = new ArrayList<Comment>();
				try {
					JSONObject object = new JSONObject(response);

					JSONArray jsonComments = object.getJSONArray("data");
					Log.d(TAG,"Nombre de commentaires : "+jsonComments.length());
					
				
					for(int i = 0; i <jsonComments.length();i++)
						comments.add(new Comment(jsonComments.getJSONObject(i)));
					
					// Stored on the shared topic so that reopening this screen shows these
					// comments right away through the check in onCreate.
					topic.comments = comments;
					
					adapter = new CommentsAdapter(Comments.this,topic.comments);
					commentsList.setAdapter(adapter);


					firstCommentLoad = false;
					// Selecting the last index scrolls to the end of the list, where the last
					// comment returned in "data" appears.
					commentsList.setSelection(adapter.getCount()-1);
					commentsList.requestFocus();
					
					if(loadingDialog!=null&&loadingDialog.isShowing())
						loadingDialog.dismiss();

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onRequestFailed(String error) {
				Log.d(TAG, "onRequestFailed : "+error);
				if(loadingDialog!=null&&loadingDialog.isShowing())
					loadingDialog.dismiss();
				Toast.makeText(Comments.this, "Il y a eu une erreur, vérifiez votre connexion et réessayez!", Toast.LENGTH_LONG).show();
			}
		});
			
		if(loadingDialog!=null)
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				fbRequest.cancel(true);
			}
			
		});
	
	fbRequest.execute();
	}

	public void publishComment(){
		loadingDialog = ProgressDialog.show(this, "", "Envoi du commentaire en cours...", true);
		loadingDialog.setCancelable(true);
		
		Bundle params = new Bundle();
		params.putString("message", editComment.getText().toString());
		
		// Sent as a POST to the post's comments edge with the text under "message", using the
		// user's session in facebookInstance.
		final ISUFacebookRequest fbRequest = new ISUFacebookRequest(DataFactory.getInstance().facebookInstance,topic.postId+"/comments",params,new ISUFacebookRequest.ISUFacebookListener(){

			@Override
			public void onRequestCompleted(String response) {
				HashMap<String, String> segmentation = new HashMap<String, String>();
		        segmentation.put("topic", topic.title);
                
				// onDestroy clears the dialog: the screen is gone, so there is nothing to update.
				if(loadingDialog==null)
					return;
				loadingDialog.dismiss();
				InputMethodManager imm = (InputMethodManager)getSystemService(
						Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard opened by the comment field before the list is reloaded.
				imm.hideSoftInputFromWindow(findViewById(R.id.editComment).getApplicationWindowToken(), 0);
				
				// Reloads the whole list so the new comment appears; true is passed on as the
				// afterPublishing argument of getComments.
				requestComments(true);
			}

			@Override
			public void onRequestFailed(String error) {
				if(loadingDialog!=null&&loadingDialog.isShowing())
					loadingDialog.dismiss();
				Toast.makeText(Comments.this, "Il y a eu une erreur, vérifiez votre connexion et réessayez!", Toast.LENGTH_LONG).show();
			}

		});
		fbRequest.setMethod("POST");
		if(loadingDialog!=null)
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

				@Override
				public void onCancel(DialogInterface dialog) {
					fbRequest.cancel(false);
				}

			});

		fbRequest.execute();
	}
	
	public void requestFacebookConnect(){
		loadingDialog = ProgressDialog.show(this, "", "Connexion à facebook...", true);
		// Not cancelable; only the authorize callbacks below hide it.
		loadingDialog.setCancelable(false);
		
		// The stored token and expiry are cleared first and written again only in onComplete, so a
		// failed or cancelled login leaves no stored token.
		Preferences.getInstance().setFacebookAccessToken(null);
		Preferences.getInstance().setFacebookAccessExpires(0);
		// The login result comes back through onActivityResult, which hands it to
		// authorizeCallback to finish this authorize call.
		DataFactory.getInstance().facebookInstance.authorize(Comments.this, new String[] { "publish_stream", "user_about_me", "email","offline_access" }, new Facebook.DialogListener() {

			@Override
			public void onComplete(Bundle values) {
				Log.d(TAG,"onComplete");
				
				// Only hidden here; publishComment then shows a new dialog and assigns it to the
				// same field.
				loadingDialog.hide();
				Preferences.getInstance().setFacebookAccessToken(DataFactory.getInstance().facebookInstance.getAccessToken());
				Preferences.getInstance().setFacebookAccessExpires(DataFactory.getInstance().facebookInstance.getAccessExpires());
				
				publishComment();
			}

			@Override
			public void onFacebookError(FacebookError e) {
				loadingDialog.hide();
				Toast.makeText(Comments.this,"Erreur lors de la connexion à Facebook!",Toast.LENGTH_LONG).show();
				Log.d("Facebook",e.getMessage());
			}

			@Override
			public void onError(DialogError e) {
				loadingDialog.hide();
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Comments.this);
				alertBuilder.setTitle("Erreur");
				alertBuilder.setMessage("Erreur lors de la connexion à Facebook!");
				alertBuilder.setNegativeButton("Fermer", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}

				});

				AlertDialog alert = alertBuilder.create();
				alert.show();
			}

			@Override
			public void onCancel() {
				loadingDialog.hide();
				
			}

		});
	}

	@Override
	public void onBackPressed(){
		goBack();
	}

	public void goBack(){
		// Both back navigation and a missing topic lead here: TopicsList opens with the flip
		// animation and this screen finishes.
		Intent topics = new Intent(this,TopicsList.class);
		startActivity(topics);

		overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
		finish();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// A null dialog makes publishComment's success callback return early when it arrives after
		// destroy.
		loadingDialog = null;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every activity result to the Facebook SDK so an authorize started in
		// requestFacebookConnect can finish.
		DataFactory.getInstance().facebookInstance.authorizeCallback(requestCode, resultCode, data); 
	}


}
