/*
 * Keeps at most one RadioButton checked among the buttons added to it: each click unchecks the
 * previous active button and checks the clicked one. Adding a button makes this group its click
 * listener, replacing any listener it had before.
 */
package weltatra.android.smartmaps.gui.extensions;

import android.view.View;
import android.widget.RadioButton;

import java.util.ArrayList;

public class RadioGroup implements View.OnClickListener {
  	private ArrayList<RadioButton> mButtons;
  	private RadioButton active;
  	
  	public RadioGroup() {
  		mButtons = new ArrayList<RadioButton>();
  	}
  	
  	public void addButton(RadioButton button) {
  		mButtons.add(button);
  		button.setOnClickListener(this);
  	}
  	
  	public void check(int index) {
  		// An index at or past the end is ignored, while a negative index makes get throw.
  		if (index < mButtons.size()) {
  			onClick(mButtons.get(index)); // simulates a click on the button
  		}
  	}
  	
  	public int getCheckedIndex() {
  		for (int i = 0; i < mButtons.size(); i++) {
  			if (mButtons.get(i) == active) return i;
  		}
  		// Returns -1 when no button has been clicked or checked yet.
  		return -1; // not checked at all...
  	}
  
	@Override
	public void onClick(View v) {
		if (active != null) {
			active.setChecked(false);
		}
		
		active = (RadioButton) v;
		active.setChecked(true);	
	}
}
