/*
 * Shows the last help page and sends the user on from it. The close button records in Preferences
 * that the helper was seen, opens ExpeditionsList with a fade and finishes the host activity,
 * while clicks on the Facebook button go straight to the host activity.
 */
package tv.torsatec.rendezvous.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;

import tv.torsatec.rendezvous.R;
import tv.torsatec.rendezvous.activities.ExpeditionsList;
import tv.torsatec.rendezvous.factories.Preferences;

public class HelpPage4 extends SherlockFragment implements View.OnClickListener {

	Button close;
	Button facebookConnect;
	
	View.OnClickListener clickListener; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_help4, null);
		
		close = (Button) view.findViewById(R.id.close);
		facebookConnect = (Button) view.findViewById(R.id.facebookButton);
				
		close.setOnClickListener(this);
		
		// The host activity must implement View.OnClickListener, otherwise this cast throws
		// ClassCastException when the view is created.
		clickListener = (View.OnClickListener)this.getActivity();
		facebookConnect.setOnClickListener(clickListener);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		if (v == close) {
			// Preferences writes this with commit(), so the flag is stored before the activity is
			// left and finished below.
			Preferences.getInstance().hasViewedHelper(true);
			Intent intent = new Intent(getActivity(), ExpeditionsList.class);
			// setFlags replaces any flags already on the intent; NO_HISTORY keeps ExpeditionsList
			// off the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			getActivity().finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		setUserVisibleHint(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
