/*
 * Shows the list of chat conversations and refreshes it from DataFactory every three seconds while
 * the window has focus. A Timer task checks canRefresh and posts checkNewMessages to the UI
 * thread. That method clears the flag and asks DataFactory for the thread list, and the load or
 * failure callback sets the flag again, so ticks that arrive while a request is pending are
 * skipped. The loaded threads are kept in a field. Item clicks index into it to open ChatMessages,
 * and the context menu's "Bloquer" entry uses it to blacklist that thread's opponent. Losing focus
 * cancels the timer, and regaining focus builds a new one.
 */
package tv.torsatec.rendezvous.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selvobex.performance.ads.ISUAdFactory;

import fr.tallanor.framework.analytics.ISUCountlyUtility;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.adapters.ChatThreadsAdapter;
import tv.torsatec.rendezvous.factories.DataFactory;
import tv.torsatec.rendezvous.models.ChatMessage;
import tv.torsatec.rendezvous.models.ChatThread;
import tv.torsatec.rendezvous.models.User;
import tv.torsatec.rendezvous.views.SideMenu;

public class ChatThreads extends RdvEtiActivity implements AdapterView.OnItemClickListener, DataFactory.ChatBlacklistListener, DataFactory.ChatDataListener {
	public static final String TAG = "ChatThreads";
	ListView threadList;
	
	/**
	 * True when no thread-list request is pending; cleared in checkNewMessages and set again by
	 * onThreadListLoaded, onThreadListFailedToLoad and on regaining focus.
	 */
	boolean canRefresh;

	TimerTask task;
	Timer timer;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_threads);
	
		if(checkDataFactoryExistence()){
			initHeader(SideMenu.TypeModule.MOD_CHAT);
			
			threadList = (ListView)findViewById(R.id.threadsList);
			threadList.setOnItemClickListener(this);
			registerForContextMenu(threadList);
			threadList.setDivider(null);
			
			canRefresh = true;
						
			ISUCountlyUtility.getInstance().recordPageView("Liste des conversations chat");
			ISUAdFactory.sharedInstance().displayAdForScreen(this,R.id.performanceAd,"ChatThreads");
		}
		else {
			rescueToSplashScreen();
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
		canShowAd = false;
	}
	
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		
		if(!hasFocus){
			// A cancelled Timer cannot be scheduled again, so resetRefreshTask creates a fresh
			// Timer and task each time focus returns.
			timer.cancel();
		}
		else{
			canRefresh = true;
			resetRefreshTask();
		}
	}
	
	//Recharge la liste des conversations toutes les 3 secondes
	public void resetRefreshTask(){
		task = new TimerTask(){

			@Override
			public void run() {
				if(canRefresh)
					checkNewMessages();
			}
			
		};
		
		timer = new Timer();
		// A delay of 0 loads the list as soon as focus arrives, then every 3000 ms on the Timer's
		// background thread.
		timer.schedule(task, 0,3000);
	}

	public void checkNewMessages(){
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				// Cleared before the request goes out, so later ticks do nothing until a callback
				// answers.
				canRefresh = false;
				DataFactory.getInstance().getChatThreadList(ChatThreads.this);
			}
			
		});
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		
		super.onCreateContextMenu(menu, v, menuInfo);
		Log.d(TAG,"create context menu ");
		
        menu.setHeaderTitle("Que voulez-vous faire?");
        // Item ids 0 and 1 match the switch in onContextItemSelected, where only id 0 does
        // anything.
        menu.add(0,0,1,"Bloquer");
        menu.add(0,1,2,"Annuler");
       
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item){
		AdapterView.AdapterContextMenuInfo  info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Log.d(TAG,"item selected :"+item.getItemId());
		switch (item.getItemId()) {
        case 0:
            // The long-pressed row position is used directly as the index into threads, the same
            // list the adapter was built from.
            DataFactory.getInstance().addUserToBlacklist(threads.get(info.position).getOpponentId(), this);
            break;
        default:
        	
        	break;
		}
		return false;
	}
	
	/**
	 * Stays null until the first onThreadListLoaded, and is replaced on every refresh.
	 */
	ArrayList<ChatThread> threads;
	@Override
	public void onMessageListLoaded(User friend, ArrayList<ChatMessage> messages,
			boolean hasBlacklistedOpponent, boolean isBlacklisted) {
		
	}

	@Override
	public void onMessageListFailedToLoad(String error) {
		
	}

	@Override
	public void onThreadListLoaded(ArrayList<ChatThread> threads) {
		canRefresh = true;
		this.threads = threads;
		ChatThreadsAdapter adapter = new ChatThreadsAdapter(this, threads);
		
		// When there is no previous adapter, both values lead to a selection of 0: count minus
		// count, plus 0.
		int lastFirstVisible = 0;
		int lastAdapterSize = adapter.getCount();
		if(threadList!=null)
		{
			if(threadList.getAdapter()!=null){
				lastFirstVisible = threadList.getFirstVisiblePosition();
				lastAdapterSize = threadList.getAdapter().getCount();
			}
			threadList.setAdapter(adapter);
			// The first visible row shifts by the growth of the list; for example, 10 old rows,
			// first visible 4 and 12 new rows give 12 - 10 + 4 = 6.
			threadList.setSelection((adapter.getCount()-lastAdapterSize)+lastFirstVisible);
		}
	}

	@Override
	public void onThreadListFailedToLoad(String error) {
		canRefresh = true;
		Log.d(TAG,"Failed to load chat thread list : "+error);
	}

	@Override
	public void onMessagePosted() {
		
	}

	@Override
	public void onMessageFailedToPost(String error) {
		
	}

	@Override
	public void onAddedUserToBlacklist() {
		Log.d(TAG,"User added to blacklist");
		
	}

	@Override
	public void onFailedAddUserToBlacklist(String error) {
		Log.d(TAG,"Error : "+error);
		
	}
	
	@Override
	public void onRemovedUserFromBlacklist() {
		
	}

	@Override
	public void onFailedRemoveUserFromBlacklist(String error) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		Intent messageList = new Intent(this, ChatMessages.class);
		messageList.putExtra("other_user_id",threads.get(position).getOpponentId()); 
		startActivity(messageList);
		// This screen is finished, so leaving ChatMessages does not return here through the back
		// stack.
		finish();
	}
	
	public void onBackPressed(){
		Intent fanMap = new Intent(this,FanMap.class);
		startActivity(fanMap);
		overridePendingTransition(R.anim.flip_grow, R.anim.flip_shrink);
		finish();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Clearing the list view makes the null check in onThreadListLoaded ignore a load that
		// answers after destroy.
		threadList = null;
	}

}
