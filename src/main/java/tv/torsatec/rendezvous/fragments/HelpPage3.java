package tv.torsatec.rendezvous.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import tv.torsatec.rendezvous.R;

/**
 * Page 3 of the first launch help; it only shows its layout.
 */
public class HelpPage3 extends SherlockFragment {

	/**
	 * The container goes unused, so the root attributes that depend on a parent are not applied.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, like HelpPage4.
		return inflater.inflate(R.layout.fragment_help3, null);
	}
}
