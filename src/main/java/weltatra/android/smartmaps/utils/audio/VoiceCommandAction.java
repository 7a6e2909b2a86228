package weltatra.android.smartmaps.utils.audio;

import java.util.ArrayList;

/**
 * processVoiceInput returns the negation of continueVoiceActions() after doAction has run.
 */
public interface VoiceCommandAction 
{
	/**
	 * Get the continueVoice for this command
	 * @return
	 */
	public boolean continueVoiceActions();

	/**
	 * do action for this command
	 * @param params params of action
	 */
	public void doAction(ArrayList<String> params);
}
