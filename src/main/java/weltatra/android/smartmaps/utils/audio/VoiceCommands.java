package weltatra.android.smartmaps.utils.audio;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import weltatra.android.smartmaps.utils.A;
import weltatra.android.smartmaps.utils.Logger;
import weltatra.android.smartmaps.utils.ManagerNotify;
import weltatra.android.smartmaps.utils.Utils;

/**
 * Class to handle and prepare the voice recognitionCommand
 * 
 */
public class VoiceCommands 
{
	private static final String TAG = "VoiceCommands";
	
	/**
	 * Created lazily by addCommand and keyed by command name, so adding the same name twice
	 * replaces the earlier command.
	 */
	private static Hashtable<String, VoiceCommand> commands; 
	private static TextToSpeech mTts;
	private static String mTextToSpeech;

	/**
	 * Start request voice input
	 */
	public static void requestVoiceInput()
	{
		try 
		{
	        PackageManager pm = A.getApp().getPackageManager();
	        // Check to see if a recognition activity is present
	        List<ResolveInfo> activities = pm.queryIntentActivities(
	                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	        // Recognition starts only when some activity resolves the intent; otherwise a toast is
	        // shown.
	        if (activities.size() != 0) 
	        {	        
	    		Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    		voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	    		voice.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech recognition demo");
	            
	    		// The recognizer result comes back to the main activity's onActivityResult under
	    		// request code 10011.
	    		A.getMain().startActivityForResult(voice, 10011);
	        } 
	        else 
	        	ManagerNotify.toastShortMessage("No VOICE recognizer!!!");
		} catch (Exception ex) {
			Logger.e(TAG, "requestVoiceInput()", ex);
		}
	}
	
	/**
	 * Add new voice command
	 * @param command
	 */
	public static void addCommand(VoiceCommand command)
	{
		if (commands == null)
			commands = new Hashtable<String, VoiceCommand>();
		
		Logger.i(TAG, "addCommand(" + command.getName() + ")");
		commands.put(command.getName(), command);
	}
	
	/**
	 * The number of leading words that form a command phrase as voiceAction.cfg keys it (the longest
	 * one), or 0 when none does.
	 */
	public static int commandLength(List<String> words)
	{
		for (int n = words.size(); n > 0 && commands != null; n--)
			if (commands.containsKey(Utils.removeAccent(TextUtils.join(" ", words.subList(0, n)))))
				return n;
		return 0;
	}

	/**
	 * Process the voice commands
	 * @param voice
	 */
	public static boolean processVoiceInput(ArrayList<String> voice, ArrayList<String> params)
	{
		if (voice.size() == 0)
			return false;
		
		for (String s : voice)
			Logger.w(TAG, " voice:" + s);
		// The first entry is removed and treated as the command; the remaining entries are
		// parameters. Only the command is trimmed and accent-stripped.
		String command = Utils.removeAccent(voice.remove(0).trim());
		VoiceCommand commandObject = commands.get(command);
		if (commandObject != null)
		{
			for (String s : voice)
				params.add(s);
			
			// The action receives the remaining entries, and params gets the same strings
			// appended.
			commandObject.getAction().doAction(voice);
			return !commandObject.getAction().continueVoiceActions();
		}
		else
		{
			Logger.w(TAG, "no command registerd");
			return false;
		}
	}

	/**
	 * play array of voice
	 * @param voice
	 */
	public static void playVoice(ArrayList<String> voice)
	{
		try 
		{
			if (voice.size() == 0)
				return;
			
			mTextToSpeech = ""; 
			// Each entry is prefixed with a space, so [a, b] gives " a b".
			for (int i = 0; i < voice.size(); i++)
				mTextToSpeech += " " + voice.get(i); 
			ManagerNotify.toastShortMessage(mTextToSpeech);
			
			final String text = mTextToSpeech;
			final TextToSpeech[] tts = new TextToSpeech[1];
			tts[0] = new TextToSpeech(A.getApp(), new TextToSpeech.OnInitListener() 
			{
				@Override
				public void onInit(int status) 
				{
					// Speaks once the engine has initialised, shuts the engine down when the
					// utterance ends (or cannot start), then clears both fields.
					HashMap<String, String> params = new HashMap<String, String>();
					params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, TAG);
					tts[0].setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener()
					{
						@Override
						public void onUtteranceCompleted(String utteranceId)
						{
							tts[0].shutdown();
						}
					});
					if (status != TextToSpeech.SUCCESS || tts[0].speak(text, 0, params) != TextToSpeech.SUCCESS)
						tts[0].shutdown();
					mTextToSpeech = null;
					mTts = null;
				}
			});
			mTts = tts[0];
		} catch (Exception ex) {
			Logger.e(TAG, "playVoice(" + voice + ")", ex);
		}		
	}
}
