package weltatra.android.smartmaps.utils.audio;

/**
 * Class to define the voice recognitionCommand
 * 
 */
public class VoiceCommand 
{
	/**
	 * The name is the lookup key in VoiceCommands, matched against the first recognized phrase
	 * after trimming and accent removal.
	 */
	private String name;
	private VoiceCommandAction action;
	
	/**
	 * The constructor of the class
	 * @param name
	 * @param action
	 */
	public VoiceCommand(String name, VoiceCommandAction action)
	{
		// save params
		this.name = name;
		this.action = action;
	}
	
	/**
	 * Get the name of the command
	 * @return
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Get the action of the command
	 * @return
	 */
	public VoiceCommandAction getAction()
	{
		return action;
	}
}
