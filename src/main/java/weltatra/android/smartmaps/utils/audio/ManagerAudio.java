package weltatra.android.smartmaps.utils.audio;

/**
 * App-wide audio holder kept by A. Sounds are played by AudioPlayService.
 */
public class ManagerAudio {
}
