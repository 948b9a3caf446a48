/*
 * Sends errors and queued events and screens to Flurry; while the main activity's analiticsenabled
 * flag is off, it only prints stack traces.
 */
package asd.kids_games.thumbelina_turns;

import app.render.Analytics;
import app.render.App;

import com.flurry.android.FlurryAgent;

class MyAnalitics extends Analytics {

	MyAnalitics(String key) {

		if( ! App.getMainActivity().analiticsenabled ) return;

		new FlurryAgent.Builder()
				.withLogEnabled(true)
				.build(App.getMainActivity(), key);
	}

	@Override
	public void sendError(Throwable

							ths) {
		ths.printStackTrace();
		if( ! App.getMainActivity().analiticsenabled ) return;

		FlurryAgent.onError("Error", "", ths);
	}

	@Override
	public void sendError(Throwable ths, String error) {
		ths.printStackTrace();
		if( ! App.getMainActivity().analiticsenabled ) return;

		FlurryAgent.onError("Error", error, ths);
	}



	@Override
	public void step(){
		try {

			if(!App.getMainActivity().analiticsenabled) return;



			// Each call forwards at most one event, using its second element as the name, and one
			// screen, so a backlog drains one item per step.
			String[] event = eventStack.poll();

			if (event != null) {

				FlurryAgent.logEvent(event[1]);

			}

			String screen = screenStack.poll();

			if (screen != null) {
				FlurryAgent.logEvent(screen);
			}

		}catch (Throwable error){
			error.printStackTrace();
		}
	}
}
