/*
 * Runs one chat conversation with the user named by the other_user_id extra, polling the server
 * while the window has focus. Each tick of a 3000 ms timer loads the message list on the UI thread
 * unless a load is still pending, which is tracked through canRefresh. Each result updates the
 * block state and the input controls, and rebuilds the list when more messages arrive. The first
 * result also loads the friend's picture and name and subscribes to push events. Sending posts the
 * message, then pushes a notification on the sender-to-receiver channel. The header button blocks
 * or unblocks the other user.
 */
package tv.torsatec.rendezvous.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.analytics.ISUCountlyUtility;
import fr.tallanor.framework.net.ISUAsyncImage;
import fr.tallanor.framework.push.PushDaemon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.ChatMessagesAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.factories.Preferences;
import tv.torsatec.rendezvous.models.ChatMessage;
import tv.torsatec.rendezvous.models.ChatThread;
import tv.torsatec.rendezvous.models.User;
import tv.torsatec.rendezvous.views.SideMenu;

public class ChatMessages extends RdvEtiActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        DataFactory.ChatBlacklistListener {
	ListView messageList;
	public static final String TAG = "ChatThreads";
	Button sendMessage, blockUser;
	EditText editMessage;
	RelativeLayout profil;
	ImageView profilePicture;
	TextView userName, blockedMessage;

	String facebookId;
	View blockUserView;

	/**
	 * Conversation id last seen, compared in onNewIntent to detect a switch to another user.
	 */
	String oldOtherUserId;
	/**
	 * Gate that keeps the timer from starting a new load while one is still waiting for its
	 * callback.
	 */
	boolean canRefresh;
	/**
	 * True until the first successful load, which performs the one-time header setup and the push
	 * subscriptions.
	 */
	boolean firstRefresh;
	Timer timer;
	TimerTask task;
	
	Drawable blockDrawable, unblockDrawable;
	
	ProgressDialog mProgressDialog;
	/**
	 * Decremented by each failed push subscription, and the progress dialog is dismissed when it
	 * reaches zero.
	 */
	int count;
	
	String otherUserId;
	
	/**
	 * Set from each loaded message list. When true the block button shows the unblock image and
	 * unblocks on click.
	 */
	boolean hasBlacklistedOpponent;
	/**
	 * When true the input and send button are hidden and blockedMessage is shown instead.
	 */
	boolean isBlacklisted;
	/**
	 * Null until the first successful load, so the block button does nothing before then.
	 */
	User friend;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_messages);
		if (!checkDataFactoryExistence()) {
			rescueToSplashScreen();
		} else {
			initHeader(SideMenu.TypeModule.MOD_CHAT);

			messageList = (ListView) findViewById(R.id.messagesList);
			editMessage = (EditText) findViewById(R.id.editMessage);
			sendMessage = (Button) findViewById(R.id.sendMessage);
			profilePicture = (ImageView) findViewById(R.id.profilePicture);
			userName = (TextView) findViewById(R.id.username);
			blockUser = headerView.getBlockUserButton();
			blockedMessage = (TextView) findViewById(R.id.blockedMessage);
			blockUserView = findViewById(R.id.blockUserView);
			profil = (RelativeLayout) findViewById(R.id.profil);
			// Kept hidden until a load shows whether the conversation is empty.
			profil.setVisibility(View.GONE);			

			headerView.enableBlockUserButton();
			messageList.setDivider(null);
			// Always-scroll transcript mode plus stacking from the bottom keeps the newest
			// messages in view as the list grows.
			messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			messageList.setStackFromBottom(true);
			sendMessage.setOnClickListener(this);
			blockUser.setOnClickListener(this);

			canRefresh = true;
			firstRefresh = true;

			facebookId = Preferences.getInstance().getFacebookId();

			blockDrawable = getResources().getDrawable(R.drawable.block_user_button);
			unblockDrawable = getResources().getDrawable(R.drawable.unblock_user_button);

			blockUserView.setBackgroundDrawable(blockDrawable);
			otherUserId = getIntent().getStringExtra("other_user_id");
			// Separate copy used for the comparison in onNewIntent.
			oldOtherUserId = new String(otherUserId);
			ISUCountlyUtility.getInstance().recordPageView("Détail d'une conversation chat");
			ISUAdFactory.sharedInstance().displayAdForScreen(this, R.id.performanceAd, TAG);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		canShowAd = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		setIntent(intent);
		otherUserId = getIntent().getStringExtra("other_user_id");
		// For a different user the adapter is cleared, so the next poll sees a null adapter and
		// rebuilds the list with that user's messages. The same user keeps the current list.
		if (oldOtherUserId.compareTo(otherUserId) != 0) {
			messageList.setAdapter(null);
		}
		oldOtherUserId = new String(otherUserId);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == sendMessage) {
			// Empty input only shows a toast, and no request or dialog is created.
			if (editMessage.getText().length() > 0) {
				mProgressDialog = ProgressDialog.show(ChatMessages.this,
						"Veuillez patienter",
						"Envoi du message en cours ...", true);
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("sender_id", Preferences.getInstance().getFacebookId());
				parameters.put("receiver_id", otherUserId);
				// The text is URI-encoded before it goes into the request parameters.
				parameters.put("content", Uri.encode(editMessage.getText()
				        .toString()));
				DataFactory.getInstance().postChatMessage(parameters, new DataFactory.ChatDataListener() {

					@Override
					public void onThreadListLoaded(
							ArrayList<ChatThread> chatThreads) {						
					}

					@Override
					public void onThreadListFailedToLoad(String error) {						
					}

					@Override
					public void onMessageListLoaded(
							User friend,
							ArrayList<ChatMessage> chatMessages,
							boolean hasBlacklistedOpponent,
							boolean isBlacklisted) {
						
					}

					@Override
					public void onMessageListFailedToLoad(
							String error) {
						
					}

					@Override
					public void onMessagePosted() {
						Map<String, Object> parameters = new HashMap<String, Object>();
						parameters.put("opponent_id", facebookId);
						parameters.put("opponent_name", Preferences.getInstance().getFacebookName());
						// Notification channel is "<my id>-to-<other id>". With ids 12 and 34 that
						// is "12-to-34", the same name that user 34's subscribeEvent call listens
						// to.
						PushDaemon.getInstance().sendPush(facebookId+"-to-"+otherUserId, "Rendez-Vous En Terre Inconnue",
						        "Zone Fans : Nouveau message de " + Preferences.getInstance().getFacebookName(), parameters);
						mProgressDialog.dismiss();
						editMessage.setText("");
					}

					@Override
					public void onMessageFailedToPost(String error) {
						Log.d("ChatMessages", "Error : " + error);
						mProgressDialog.dismiss();
						Toast.makeText(ChatMessages.this,
								"Erreur lors de l'envoi du message : " + error,
								Toast.LENGTH_SHORT).show();
					}
				});
			} else {
				Toast.makeText(ChatMessages.this,
						"Vous devez entrer un message!", Toast.LENGTH_SHORT)
						.show();
			}
		} else if (v == blockUser) {
			// Unblocking happens at once, while blocking first asks for confirmation in a dialog.
			if (hasBlacklistedOpponent) {
				DataFactory.getInstance().removeUserFromBlacklist(otherUserId, this);
			} else {
				if (friend != null) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle("Attention");
					alertDialogBuilder.setMessage("Voulez-vous vraiment bloquer "+friend.fbName+"?\n"+
					                             "Il ne pourra plus vous envoyer de message.");
					alertDialogBuilder.setPositiveButton("Bloquer", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							DataFactory.getInstance().addUserToBlacklist(otherUserId, ChatMessages.this);
						}
					});
					alertDialogBuilder.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					alertDialogBuilder.show();
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Losing focus stops polling. Regaining it creates a fresh timer, because a cancelled
		// Timer cannot be scheduled again.
		if (!hasFocus) {
			timer.cancel();
		} else {
			// Reset so the new timer can load even if a request was pending when the old timer was
			// cancelled.
			canRefresh = true;
			resetRefreshTask();
		}
	}

	public void resetRefreshTask() {
		task = new TimerTask() {

			@Override
			public void run() {
				if (canRefresh) {
					checkNewMessages();
				}
			}
		};
		timer = new Timer();
		// First check runs immediately (delay 0), then every 3000 ms.
		timer.schedule(task, 0, 3000);
	}

	public void checkNewMessages() {
		// TimerTask runs on the timer thread, so the flag change and the view updates are moved to
		// the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// Cleared before the request and set back in both callbacks, so ticks that fire
				// during a pending load are skipped.
				canRefresh = false;
				
				DataFactory.getInstance().getChatMessageList(otherUserId, new DataFactory.ChatDataListener() {
					
					@Override
					public void onThreadListLoaded(ArrayList<ChatThread> threads) {
						
					}
					
					@Override
					public void onThreadListFailedToLoad(String error) {
						
					}

					@Override
					public void onMessagePosted() {
						
					}

					@Override
					public void onMessageFailedToPost(String error) {
						
					}

					@Override
					public void onMessageListLoaded(User friend, ArrayList<ChatMessage> chatMessages, boolean hasBlacklistedOpponent, boolean isBlacklisted) {
						ChatMessages.this.friend = friend;
						ChatMessages.this.hasBlacklistedOpponent = hasBlacklistedOpponent;
						ChatMessages.this.isBlacklisted = isBlacklisted;
						
						if (hasBlacklistedOpponent) {
							blockUserView.setBackgroundDrawable(unblockDrawable);
						} else {
							blockUserView.setBackgroundDrawable(blockDrawable);
						}
						
						if (isBlacklisted) {
							editMessage.setEnabled(false);
							editMessage.setFocusable(false);
							sendMessage.setClickable(false);
							editMessage.setVisibility(View.GONE);
							sendMessage.setVisibility(View.GONE);
							blockedMessage.setVisibility(View.VISIBLE);
						} else {
							editMessage.setEnabled(true);
							editMessage.setFocusableInTouchMode(true);
							sendMessage.setClickable(true);
							editMessage.setVisibility(View.VISIBLE);
							sendMessage.setVisibility(View.VISIBLE);
							blockedMessage.setVisibility(View.GONE);
						}
						
						if (firstRefresh) {
							firstRefresh = false;
							ISUAsyncImage asyncProfilePicture = new ISUAsyncImage(
							        ChatMessages.this, profilePicture,
							        "http://graph.facebook.com/"+friend.fbId+"/picture?type=normal");
							asyncProfilePicture.preferCache(true);

							asyncProfilePicture.setAutomaticDividePixelCount(true);

							asyncProfilePicture.execute();
							userName.setText("Commencez à discuter avec "
							        + friend.fbName);
							subscribeToEvents();
						}
						
						// Rebuilds only when there is no adapter or the server returned more
						// messages than are shown. For example, with 5 shown, a reply of 6
						// rebuilds the list, while a reply of 5 or fewer keeps it.
						if ((messageList.getAdapter() != null &&
						        chatMessages.size() > messageList.getAdapter()
						                .getCount())
						        || (messageList.getAdapter() == null)) {
	
							ChatMessagesAdapter adapter = new ChatMessagesAdapter(
							        ChatMessages.this, friend,
							        chatMessages);
							messageList.setAdapter(adapter);
						}
						
						// Intro profile header is shown only for an empty conversation.
						if (messageList.getAdapter().getCount() > 0) {
							profil.setVisibility(View.GONE);
						} else {
							profil.setVisibility(View.VISIBLE);
						}

						canRefresh = true;						
					}
					
					@Override
					public void onMessageListFailedToLoad(String error) {
						Log.d(TAG, "Failed to load chat messages list : " + error);
						canRefresh = true;
					}
				});
				
				
			}
		});
	}

	public void subscribeToEvents() {
		// One listener is shared by both subscriptions below.
		PushDaemon.OnAddEventSubscriptionListener eventListener = new PushDaemon.OnAddEventSubscriptionListener() {

			@Override
			public void onPushDaemonAddedEventSubscription(String name) {
				Log.d(TAG, "Subscribed to event : " + name);
			}

			@Override
			public void onPushDaemonFailedToAddEventSubscription(String error) {
				Log.d(TAG, "Failed to subscribe to event. Error : " + error);
				count--;
				if (count == 0){
					mProgressDialog.dismiss();
				}
			}

		};
		// Subscribes the friend's push id to the "<me>-to-<friend>" channel, and this device to
		// "<friend>-to-<me>", so each side receives the other's sendPush in onMessagePosted.
		PushDaemon.getInstance().subscribeUserToEvent(friend.pushdId,
				facebookId + "-to-" + friend.fbId, eventListener);
		PushDaemon.getInstance().subscribeEvent(
				friend.fbId + "-to-" + facebookId, eventListener);
	}

	@Override
	public void onItemClick(AdapterView<?> messages, View view, int position,
	        long id) {
	}
	
	@Override
	public void onBackPressed() {
		// Back always opens the thread list with a flip animation instead of returning to the
		// previous screen.
		Intent intent =
				new Intent(this, ChatThreads.class);
		startActivity(intent);
		overridePendingTransition(R.anim.flip_grow,  R.anim.flip_shrink);
		finish();
	}

	@Override
	public void onAddedUserToBlacklist() {
		Log.d(TAG, "added user to blacklist");
	}

	@Override
	public void onFailedAddUserToBlacklist(String error) {
		Log.d(TAG, "added user to blacklist error : " + error);
	}

	@Override
	public void onRemovedUserFromBlacklist() {
		Log.d(TAG, "removed user from blacklist");
	}

	@Override
	public void onFailedRemoveUserFromBlacklist(String error) {
		Log.d(TAG, "removed user from blacklist error : " + error);
	}
	
	@Override
	public void onDestroy() {
		// Timer is null when the window never gained focus.
		if(timer != null){
			timer.cancel();
		}
		if (profilePicture != null){
			profilePicture.setImageBitmap(null);
		}	
		super.onDestroy();
	}
}
