/*
 * Callback that ClientVoiceChatManager invokes on each registered listener with check results.
 */
package ga2.vc.client;

public interface VoiceCheckListener {
    public void voiceCheckFinished(boolean finished, int globalIP,
	    int localIP, int globalPort, int localPort);
}
