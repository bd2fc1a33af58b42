package tv.torsatec.rendezvous.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvobex.performance.ads.ISUAdFactory;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import fr.tallanor.framework.ISUTools;
import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUFacebookRequest;
import fr.tallanor.framework.push.PushDaemon;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.QuestionsAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.views.PopupAskQuestion;
import tv.torsatec.rendezvous.views.ShareQuestionView;
import tv.torsatec.rendezvous.views.SideMenu;

public class QuestionsList extends RdvEtiActivity implements DataFactory.QuestionsListener {

	public final static String TAG = "QuestionsList";
	public static final int OFFSET = 10;
	/**
	 * Number of questions requested per fetch; it only grows, by OFFSET per "more" tap, and is
	 * reused by refresh, submit and vote reloads.
	 */
	int limit = OFFSET;
	String shareLink = null;
	
	// UI elements
	ListView questionsList;
	EditText questionContent;
	Button submitButton;
	PopupAskQuestion popupFacebook;
	ShareQuestionView popupShareQuestion;
	View refreshButton;
	RelativeLayout refreshButtonLayout;
	RelativeLayout footerView;
	RelativeLayout listHeaderView;
	RelativeLayout questionEditContainer;
	ImageView backgroundUnavailable;
	TextView unavailabilityMessage;
	
	Button moreQuestionButton;
	
	// Animations
	ObjectAnimator openFacebookPopup;
	ObjectAnimator closeFacebookPopup;
	ObjectAnimator showFacebookPopupOverlay;
	ObjectAnimator hideFacebookPopupOverlay;
	ObjectAnimator rotateRefreshButton;
	
	ProgressDialog mProgressDialog;
	
	// A request/action might be done after the user 
	// has connected to his/her facebook account
	// This enum describes those request/actions
	public enum RequestType
	{
		ASK_QUESTION,
		VOTE_QUESTION,
		ASK_PRIVATE_QUESTION,
	}
	
	// Facebook session management
	Facebook facebook;
	
	// Question adapter
	QuestionsAdapter adapter;
	
	String questionString;
	
	/**
	 * Set true only after a Facebook-identified submission; onQuestionSubmitted reads it to decide
	 * whether to offer sharing, so it must be set before sendQuestion is called.
	 */
	boolean submittedPublic = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.questions_list);
		
		// If we have no DataFactory data, we have gone huston
		if(!checkDataFactoryExistence())
		{
			// Go to splash screen
			rescueToSplashScreen();
		}
		else
		{
			initHeader(SideMenu.TypeModule.MOD_QUESTIONS);
			
			System.gc();
			
			TimerTask asyncTask = new TimerTask() 
			{
				@Override
				public void run()
				{
					QuestionsList.this.runOnUiThread(new Runnable() 
					{
						public void run() 
						{
							configureUI();
							configureAnimators();
						}
					});	
				}
			};
			// The UI is built 100 ms after onCreate, on the UI thread via runOnUiThread, so
			// popupFacebook and other views have been laid out; configureAnimators reads
			// popupFacebook.getHeight(), which is 0 before layout and would give a popup slide of
			// zero distance.
			new Timer().schedule(asyncTask, 100);
			
			// Session tracking
			ISUCountlyUtility.getInstance().recordTabView("Questions live");
			ISUCountlyUtility.getInstance().recordPageView("Liste des questions");
			
			// Online advertisement
			ISUAdFactory.sharedInstance().displayAdForScreen(QuestionsList.this, R.id.performanceAd, "QuestionsList");
		}
	}
	
	// Set up the UI
	public void configureUI()
	{
		System.gc();
		
		questionsList = (ListView) findViewById(R.id.questionList);
		questionContent = (EditText) findViewById(R.id.questionContent);
		submitButton = (Button) findViewById(R.id.submitQuestion);
		popupFacebook = (PopupAskQuestion) findViewById(R.id.popupAskQuestion);
		questionEditContainer = (RelativeLayout) findViewById(R.id.questionLayout);
		popupShareQuestion = (ShareQuestionView) findViewById(R.id.shareQuestionView);
		backgroundUnavailable = (ImageView) findViewById(R.id.background_not_live);
		unavailabilityMessage = (TextView) findViewById(R.id.unavailabilityMessage);
		
		popupShareQuestion.getCloseButton().setOnClickListener(this);
		popupShareQuestion.getShareQuestionButton().setOnClickListener(this);
		
		popupFacebook.setVisibility(View.INVISIBLE);
		submitButton.setOnClickListener(this);
		popupFacebook.setOnClickListener(this);
		
		headerView.enableInfoPlusButton();
		headerView.setInfoPlusButtonListener(this);
		
		footerView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.question_footer_view, null);
		listHeaderView = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.question_header_view, null);
		refreshButtonLayout = (RelativeLayout) listHeaderView.findViewById(R.id.refreshButtonLayout);
		refreshButton = listHeaderView.findViewById(R.id.refreshButton);
		refreshButtonLayout.setOnClickListener(this);
		
		moreQuestionButton = (Button) footerView.findViewById(R.id.moreQuestionsButton);
		
		moreQuestionButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// When this button is clicked, prepare (a) refreshing the data,
				// (b) fetch data again with this updated limit.
				limit+=OFFSET;
				
				rotateRefreshButton.start();
				mProgressDialog = ProgressDialog.show(QuestionsList.this, "", "Chargement ...", true);
				mProgressDialog.show();
				DataFactory.getInstance().getQuestions(QuestionsList.this, limit);			
			}
		});
		
		// Show the load more button, only if we have exactly as many questions as the current limit.
		// If not, this means we've reached the end of the list,
		// so hide the button.
		if(DataFactory.getInstance().questions != null && DataFactory.getInstance().questions.size() == limit) 
		{
			moreQuestionButton.setVisibility(View.VISIBLE);
		}
		
		else
		{
			moreQuestionButton.setVisibility(View.GONE);
		}
		
		mProgressDialog = ProgressDialog.show(QuestionsList.this, "", "Chargement ...", true);
		mProgressDialog.show();
		
		questionsList.setDivider(null);
		questionsList.addHeaderView(listHeaderView);
		questionsList.addFooterView(footerView);
		
		questionContent.setOnFocusChangeListener(focusChangeListener);
		
		DataFactory.getInstance().getQuestions(this, limit);
		
		/** Get hold of the Facebook instance to use it when 
		 * managing the login
		 */
		facebook = DataFactory.getInstance().facebookInstance;
	}
	
	public void showSharePopup()
	{
		popupShareQuestion.setVisibility(View.VISIBLE);
		popupShareQuestion.showPopup();
	}
	
	/**
	 * Turning focus off also disables focusability so the field cannot regain focus, and the
	 * keyboard, while the popup is open.
	 */
	public void focusQuestionContent(boolean pFocus)
	{
		// Set the cursor visibility for the question field 
		questionContent.setCursorVisible(pFocus);
		
		questionContent.setFocusable(pFocus);
		questionContent.setFocusableInTouchMode(pFocus);
		
		if(pFocus)
			questionContent.requestFocus();									
	}
	
	public View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			
			if(v == questionContent)
			{
				if(hasFocus)
					((InputMethodManager)QuestionsList.this.getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(questionContent, InputMethodManager.SHOW_FORCED);
				else
					((InputMethodManager)QuestionsList.this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(questionContent.getWindowToken(), 0);				
			}
		}
	};
	
	@Override
	public void onClick(View v) 
	{
		super.onClick(v);
		
		// Validate user's question
		if(v == submitButton)
		{
			// Remove focus from question EditText
			focusQuestionContent(false);
					
			// And animate the popup asking user how to connect...
			// ... with private profile
			// ... authenticate using Facebook
			openFacebookPopup.start();
			showFacebookPopupOverlay.start();
		}
		else if(v == refreshButtonLayout)
		{
			rotateRefreshButton.start();
			mProgressDialog = ProgressDialog.show(QuestionsList.this, "", "Chargement ...", true);
			mProgressDialog.show();
			DataFactory.getInstance().getQuestions(this, limit);			
		}
		else if(v == headerView.getInfoPlusButton())
		{
			showInfoPlusAlert();
		}
		
		// Close ask question popup
		else if(v == popupFacebook.getCloseButton())
		{
			closeFacebookPopup.start();
			hideFacebookPopupOverlay.start();
			
			// Restoring z-order after the popup closes, since its start animation brought it to
			// the front.
			questionsList.bringToFront();
			questionEditContainer.bringToFront();
			bringOverlayButtonToFront();
			
			focusQuestionContent(true);
		}
		// Send question after user successfully connects with 
		// his/her facebook account. Different flows for private (no Facebook connect)
		// or public (with Facebook connect) questions.
		else if(v == popupFacebook.getFacebookButton() || v == popupFacebook.getPrivateQuestion())
		{
			mProgressDialog = ProgressDialog.show(QuestionsList.this, "", "Chargement ...", true);
			mProgressDialog.show();
			
			// The Facebook button means a public question tied to the user's Facebook identity;
			// the other button sends a private one with no Facebook data.
			RequestType reqType = (v == popupFacebook.getFacebookButton()) ? RequestType.ASK_QUESTION : RequestType.ASK_PRIVATE_QUESTION;
			
			if(reqType == RequestType.ASK_PRIVATE_QUESTION)
			{
				submittedPublic = false;
				
				// Private questions send an empty map; sendQuestion adds only the content.
				final Map<String, Object> params = new HashMap<String, Object>();
				sendQuestion(params);
			}
			// Public questions
			else
			{
				// Is this user already connected?
				if(facebook.isSessionValid())
				{
					requestFacebookData(reqType, 0);
				}
				else
				{
					// Copied to a final local so the anonymous listener below can read it.
					final RequestType requestType = reqType;
					// Stored credentials are cleared before authorizing, so a failed or cancelled
					// login leaves no stale token behind.
					Preferences.getInstance().setFacebookAccessToken(null);
					Preferences.getInstance().setFacebookAccessExpires(0);
					
					final String[] FB_PERM = new String[] {"publish_stream", "user_about_me", "email", "offline_access"};

					/** Authorize this application
					 */
					facebook.authorize(QuestionsList.this, FB_PERM, new Facebook.DialogListener() 
					{
						/** When this application is authorized, store 
						 *  Facebook access token & access expiry time
						 *  These are required to retrieve user
						 *  information later
						 */
						@Override
						public void onComplete(Bundle values) 
						{
							Log.d(TAG, "onComplete");        
							
							// The token and its expiry are saved only on success;
							// requestFacebookData then identifies the user with the new session.
							Preferences.getInstance().setFacebookAccessToken(facebook.getAccessToken());
							Preferences.getInstance().setFacebookAccessExpires(facebook.getAccessExpires());
							
							requestFacebookData(requestType, 0);
						}

						// If an error occured, dismiss the loading dialog, and show the user and error message
						@Override
						public void onFacebookError(FacebookError e) 
						{
							mProgressDialog.dismiss();
							
							Toast.makeText(QuestionsList.this, "Erreur lors de la connexion à Facebook!", Toast.LENGTH_LONG).show();
							Log.d("Facebook", e.getMessage());
						} 

						@Override
						public void onError(DialogError error) 
						{
							mProgressDialog.dismiss();
							
							AlertDialog.Builder alertBuilder  = new AlertDialog.Builder(QuestionsList.this);
							alertBuilder.setTitle("Erreur");
							alertBuilder.setMessage("Erreur lors de la connexion à Facebook!");
							alertBuilder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
			
								@Override
								public void onClick(DialogInterface dialog,
										int which) 
								{																			
								}
							});
							
							AlertDialog alert = alertBuilder.create();
							alert.show();
						}
						
						@Override
						public void onCancel() 
						{
							mProgressDialog.dismiss();
						}
					});						
				}
			}
		}
		else if(v == popupShareQuestion.getShareQuestionButton())
		{
			shareQuestion();
		}
		
		else if(v == popupShareQuestion.getCloseButton())
		{
			popupShareQuestion.hidePopup();
			questionContent.getText().clear();
		}
			
	}
	
	public void shareQuestion()
	{
		mProgressDialog = ProgressDialog.show(QuestionsList.this, "", "Chargement ...", true);
		mProgressDialog.show();
		
		Bundle params = new Bundle();
		// Posts to the user's own feed with POST; shareLink comes from onQuestionSubmitted and is
		// set only for public submissions.
		params.putString("picture", "http://media.example/images/logo.jpg");
		params.putString("name", "QUESTIONS LIVE Rendez-vous en Terre Inconnue");
		params.putString("message", "Je viens de poser une question sur Rendez-vous en Terre Inconnue : " + Uri.decode(questionString)
				+ "\nVote pour elle et Frédéric Lopez y répondra peut-être pendant l'émission!");
		params.putString("description", Uri.decode(questionString));
		params.putString("caption", "Rendez-vous en Terre Inconnue pour Android");
		params.putString("link", shareLink);
	
		ISUFacebookRequest fbRequest = new ISUFacebookRequest(DataFactory.getInstance().facebookInstance, "me/feed", params, new ISUFacebookRequest.ISUFacebookListener() 
				{
					@Override
					public void onRequestCompleted(String response) 
					{
						if(mProgressDialog != null && mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						questionContent.getText().clear();
						
						popupShareQuestion.hidePopup();
						Toast.makeText(QuestionsList.this, "Votre question a été partagée sur facebook.", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onRequestFailed(String response) {
						if(mProgressDialog != null && mProgressDialog.isShowing())
							mProgressDialog.dismiss();
						Toast.makeText(QuestionsList.this, "Erreur lors du partage de la question. Vous pouvez réessayer.", Toast.LENGTH_LONG).show();
					}
				});
		fbRequest.setMethod("POST");
		fbRequest.execute();
	}
	
	
	/** Vote for a specific question - only for connected users.
	 *  Non-connected ones are first asked to connect
	 *  via Facebook!
	 */
	public void vote(final int pQuestionId)
	{	
		// A vote needs a Facebook identity, so unconnected users go through the same authorize
		// flow as public questions, with the question id carried along.
		mProgressDialog = ProgressDialog.show(QuestionsList.this, "", "Chargement ...", true);
		mProgressDialog.show();
		
		// Is this user already connected?
		if(facebook.isSessionValid())
		{
			requestFacebookData(RequestType.VOTE_QUESTION, pQuestionId);
		}
		else
		{
			Preferences.getInstance().setFacebookAccessToken(null);
			Preferences.getInstance().setFacebookAccessExpires(0);
			
			final String[] FB_PERM = new String[] {"publish_stream","user_about_me","email","offline_access"};

			/** If the user is not connected, connect him/her using
			 * the Facebook connect activity
			 */
			facebook.authorize(QuestionsList.this, FB_PERM, new Facebook.DialogListener() 
			{
				/** When the user is connected, store the server
				 *  provided facebook access, expiry time 
				 */					
				@Override
				public void onComplete(Bundle values) 
				{
					Log.d(TAG, "onComplete");                              
					Preferences.getInstance().setFacebookAccessToken(facebook.getAccessToken());
					Preferences.getInstance().setFacebookAccessExpires (facebook.getAccessExpires());
					
					requestFacebookData(RequestType.VOTE_QUESTION, pQuestionId);
				}

				@Override
				public void onFacebookError(FacebookError e) 
				{
					mProgressDialog.dismiss();
					
					Toast.makeText(QuestionsList.this, "Erreur lors de la connexion à Facebook!", Toast.LENGTH_LONG).show();
					Log.d("Facebook", e.getMessage());
				} 

				@Override
				public void onError(DialogError error) 
				{
					mProgressDialog.dismiss();
					AlertDialog.Builder alertBuilder  = new AlertDialog.Builder(QuestionsList.this);
					alertBuilder.setTitle("Erreur");
					alertBuilder.setMessage("Erreur lors de la connexion à Facebook!");
					alertBuilder.setNegativeButton("Fermer", new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog,
								int which) 
						{																			
						}
					});
					
					AlertDialog alert = alertBuilder.create();
					alert.show();
				}
				
				@Override
				public void onCancel() 
				{
					mProgressDialog.dismiss();
				}
			});						
		}
	}
	
	/** If the user has already connected via Facebook
	 * fetch the user information - which is used on
	 * the server side to identify this user!
	 */
	public void requestFacebookData(final RequestType pRequestType, final int pQuestionId)
	{
		// Allows us to retrieve user information from Facebook
		ISUFacebookRequest facebookRequest = new ISUFacebookRequest(facebook, "me", null, 
				new ISUFacebookRequest.ISUFacebookListener() {			
			
			@Override
			public void onRequestCompleted(String response) 
			{										
				Log.d("Facebook", "onRequestCompleted");
				
				/* Use the Facebook information to identify the user
				 *  This information will be used to connect the user
				 *	to the server
				 */
				Map<String, Object> params = DataFactory.getInstance().parseFBUserInfos(response);
				
				// Only ASK_QUESTION and VOTE_QUESTION act on the response; ASK_PRIVATE_QUESTION
				// never reaches this path because private questions skip Facebook.
				if(pRequestType == RequestType.ASK_QUESTION)
				{
					submittedPublic = true;
					sendQuestion(params);
				}
				else if(pRequestType == RequestType.VOTE_QUESTION)
				{
					voteQuestion(params, pQuestionId);
				}
			}

			@Override
			public void onRequestFailed(String response) 
			{	
				Log.d("Facebook", "onRequestFailed");
				
				if(mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
				Toast.makeText(QuestionsList.this, "Erreur! Veuillez réessayer!", Toast.LENGTH_LONG).show();
			}
		});
		
		facebookRequest.execute();
	}
	
	/** Send the user's question. Forward
	 *  the Facebook information if a public question
	 *  was specified
	 * @param params
	 */
	public void sendQuestion(Map<String, Object> params)
	{			
		// The text is URI-encoded before sending and kept in questionString; shareQuestion decodes
		// it again for the Facebook post, so both steps must stay in step.
		questionString = Uri.encode(questionContent.getText().toString());
		params.put("content", questionString);
		DataFactory.getInstance().askQuestion(params, this);		
	}
	
	/** Submit user's vote for a specific question!
	 *  Again, use user's Facebook information to identify
	 *  him/her on the server side.
	 * 	Simply forward user Facebook information & question
	 *  id 
	 */
	public void voteQuestion(Map<String, Object> params, int questionId)
	{
		// The question id is added to the Facebook user fields parsed in requestFacebookData.
		params.put("id", questionId);
		DataFactory.getInstance().voteQuestion(params, this);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The Facebook SDK finishes its login flow through this callback; without it the authorize
		// listeners above would not be called.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public void showInfoPlusAlert()
	{
		// The dialog offers to subscribe when the user has not opted in, and to unsubscribe when
		// they have.
		if(!Preferences.getInstance().hasUserAllowedNotificationsLive())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Infos +");
			builder.setMessage("Durant l'émission, nous vous proposons des compléments d'informations. Souhaitez-vous les recevoir?");
			builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					subscribeLive();
				}
			});
			builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					unsubscribeLive();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		else 
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Infos +");
			builder.setMessage("Vous êtes déjà abonné aux notifications de compléments d'informations. Souhaitez-vous ne plus les recevoir?");
			builder.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					unsubscribeLive();
				}
			});
			builder.setNegativeButton("Non", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	public void subscribeLive()
	{
		mProgressDialog = ProgressDialog.show(QuestionsList.this, "", "Chargement ...", true);
		
		PushDaemon.OnAddEventSubscriptionListener listener = new PushDaemon.OnAddEventSubscriptionListener() {
			
			@Override
			public void onPushDaemonFailedToAddEventSubscription(String error) 
			{
				Log.d(TAG, "Erreur :" + error);
				
				if(mProgressDialog != null && mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}
				
				// Any failure, on either event, records notifications as refused.
				Preferences.getInstance().allowNotificationLive(false);
			}
			
			@Override
			public void onPushDaemonAddedEventSubscription(String eventName) 
			{
				Log.d(TAG, eventName+"ajouté");
				
				// The same listener is registered for two events; only the "push_news_android"
				// confirmation dismisses the dialog and records the opt-in, so success of
				// "push_news" alone changes nothing.
				if(eventName.compareTo("push_news_android") == 0)
				{
					if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
					
					Preferences.getInstance().allowNotificationLive(true);
				}
			}
		};
		
		// Register for notification
		PushDaemon.getInstance().subscribeEvent("push_news", listener);
		PushDaemon.getInstance().subscribeEvent("push_news_android", listener);
	}
	
	public void unsubscribeLive()
	{			
		mProgressDialog = ProgressDialog.show(QuestionsList.this, "", "Chargement ...", true);
		
		PushDaemon.OnDeleteEventSubscriptionListener listener = new PushDaemon.OnDeleteEventSubscriptionListener() {

				@Override
				public void onPushDaemonFailedToDeleteEventSubscription(
						String error) {
					Log.d(TAG, "Erreur : " + error);
					
					if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
				}

				@Override
				public void onPushDaemonDeletedEventSubscription(String eventName) 
				{
					Log.d(TAG, eventName+"supprimé");
					
					if(mProgressDialog != null && mProgressDialog.isShowing())
					{
						mProgressDialog.dismiss();
					}
					
					// Each deleted event records the opt-out again; the first callback dismisses
					// the dialog.
					Preferences.getInstance().allowNotificationLive(false);
				}
			};
		
		PushDaemon.getInstance().unsubscribeEvent("push_news", listener);
		PushDaemon.getInstance().unsubscribeEvent("push_news_android", listener);
	}
	
	// ******** LISTENER ********* //
	// called when the list of questions were received
	@Override
	public void onQuestionsReceived() 
	{
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		
		rotateRefreshButton.cancel();
		
		// Check if there is a live, and display depending on it
		if(DataFactory.getInstance().live != null && DataFactory.getInstance().live.isOnLive())
		{
			unavailabilityMessage.setVisibility(View.GONE);
			backgroundUnavailable.setVisibility(View.GONE);
			// Releasing the background bitmap while live frees the memory the decoded image used.
			backgroundUnavailable.setImageBitmap(null);
			questionEditContainer.setVisibility(View.VISIBLE);
			questionsList.setVisibility(View.VISIBLE);
			
			// Display the unavailability message, if there are no questions to be displayed
			if(DataFactory.getInstance().questions == null || DataFactory.getInstance().questions.size() == 0)
			{
				unavailabilityMessage.setText("Il n'y a pas encore de questions. Soyez le premier à en poser une!");
				unavailabilityMessage.setVisibility(View.VISIBLE);
			}
			
			adapter = new QuestionsAdapter(QuestionsList.this, DataFactory.getInstance().questions);
			
			// Show the load more button, only if we have exactly as many questions as the current limit.
			// If not, this means we've reached the end of the list,
			// so hide the button.
			if(DataFactory.getInstance().questions != null && DataFactory.getInstance().questions.size() == limit)
			{
				moreQuestionButton.setVisibility(View.VISIBLE);
			}
			
			else
			{
				moreQuestionButton.setVisibility(View.GONE);
			}
			
			questionsList.setAdapter(adapter);
			questionsList.requestFocus();
		}
		
		else
		{
			unavailabilityMessage.setText(DataFactory.getInstance().live != null ? DataFactory.getInstance().live.unavailabilityMessage : "");
			unavailabilityMessage.setVisibility(View.VISIBLE);
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// On heaps of 48 or less (as reported by ISUTools.getHeapMemory) the background is
			// decoded at half width and height, a quarter of the pixels.
			if(ISUTools.getHeapMemory() <= 48)
				opts.inSampleSize = 2;
			backgroundUnavailable.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.bg_alert_like, opts));
			backgroundUnavailable.setVisibility(View.VISIBLE);
			
			questionsList.setVisibility(View.GONE);
			questionEditContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onQuestionReceptionFailed() 
	{
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		
		rotateRefreshButton.cancel();
		
		Toast.makeText(QuestionsList.this, "Il y a eu une erreur lors de la réception des questions, veuillez réessayer!", Toast.LENGTH_SHORT).show();
	}

	// Called when the question was sent successfully
	@Override
	public void onQuestionSubmitted(String shareLink) 
	{
		Log.d(TAG, "Question submitted successfully");
		
		// Called after sendQuestion, which follows a progress dialog shown in onClick; onDestroy
		// clears it if the screen was left meanwhile.
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
		
		closeFacebookPopup.start();
		hideFacebookPopupOverlay.start();
		questionContent.setText("");
		focusQuestionContent(true);
		
		// The list is reloaded so the new question appears; the refresh icon spins until the
		// load ends.
		DataFactory.getInstance().getQuestions(this, limit);
		
		rotateRefreshButton.start();
		
		if(submittedPublic)
		{
			this.shareLink = shareLink;
			showSharePopup();
		}
	}

	@Override
	public void onQuestionSubmitFailed() 
	{
		Log.d(TAG, "Question submission failed");
		if(mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.dismiss();
	}

	@Override
	public void onVotedSuccessFully() 
	{
		// A successful vote reloads the list; the vote dialog is dismissed when the questions
		// arrive.
		DataFactory.getInstance().getQuestions(this, limit);		
		rotateRefreshButton.start();
	}

	@Override
	public void onVoteFailed() 
	{
		if(mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}			
	}
	
	// Configure all the animations related to the 
	// activity
	public void configureAnimators()
	{
		// The popup slides up from its own height to 0; getHeight() is read once here, so later
		// size changes are not reflected in the animation.
		openFacebookPopup = ObjectAnimator.ofFloat(popupFacebook.getPopupContent(), "translationY", 
				new float[] {popupFacebook.getHeight(), 0});
		openFacebookPopup.setDuration(750);
		openFacebookPopup.setStartDelay(200);
		openFacebookPopup.addListener(new Animator.AnimatorListener() 
		{
			@Override
			public void onAnimationStart(Animator animation) 
			{
				// The popup is made visible only when the slide begins, after the 200 ms start
				// delay.
				popupFacebook.setVisibility(View.VISIBLE);
				popupFacebook.bringToFront();
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) 
			{
			}
			
			@Override
			public void onAnimationEnd(Animator animation) 
			{													
			}
			
			@Override
			public void onAnimationCancel(Animator animation) 
			{
			}
		});
		
		showFacebookPopupOverlay = ObjectAnimator.ofFloat(popupFacebook.getPopupOverlay(), "alpha", new float[]{0, 1});
		showFacebookPopupOverlay.setDuration(750);
		showFacebookPopupOverlay.setStartDelay(200);
		
		closeFacebookPopup = ObjectAnimator.ofFloat(popupFacebook.getPopupContent(), "translationY", new float[] {0, popupFacebook.getHeight()});
		closeFacebookPopup.setDuration(750);
		closeFacebookPopup.addListener(new Animator.AnimatorListener() 
		{
			@Override
			public void onAnimationStart(Animator animation) 
			{									
			}
			
			@Override
			public void onAnimationRepeat(Animator animation) 
			{
			}
			
			@Override
			public void onAnimationEnd(Animator animation) 
			{
				// Hidden only at the end so the slide-down stays visible while it runs.
				popupFacebook.setVisibility(View.INVISIBLE);								
			}
			
			@Override
			public void onAnimationCancel(Animator animation) 
			{
			}
		});
		
		hideFacebookPopupOverlay = ObjectAnimator.ofFloat(popupFacebook.getPopupOverlay(), "alpha", new float[]{1, 0});
		hideFacebookPopupOverlay.setDuration(200);
		
		// 1000 repeats of 750 ms keep the button spinning for about 12.5 minutes; it is stopped by
		// cancel() when the load ends, not by the repeat count.
		rotateRefreshButton = ObjectAnimator.ofFloat(refreshButton, "rotation", new float[]{0, 360});
		rotateRefreshButton.setDuration(750);
		// cancel() stops the spin wherever it is, so the button may rest at a partial angle.
		rotateRefreshButton.setRepeatCount(1000);
		rotateRefreshButton.setRepeatMode(ObjectAnimator.RESTART);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cleared so late callbacks of the requests skip their null-checked dismiss calls.
		mProgressDialog = null;
	}
}
