// Stand-in for OpenYouTubePlayer (com.keyes.youtube): plays nothing; it shows the id of the video it
// was asked to play (intent data "ytv://<videoId>").
package com.keyes.youtube;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OpenYouTubePlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView videoId = new TextView(this);
		videoId.setText(getIntent().getData().getHost());
		setContentView(videoId);
	}
}
