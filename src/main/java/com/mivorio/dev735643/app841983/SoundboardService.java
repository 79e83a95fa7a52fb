/*
 * A playback service for short sound clips built on AudioService. It sends intent actions from
 * onStartCommand to the base class's play, pause, skip, stop, rewind and URL handlers. It asks for
 * transient, duckable audio focus and restarts a clip that is already playing. Most lifecycle
 * hooks are left empty on purpose. On API 26 and up, one cached AudioFocusRequest is shared by
 * both the focus request and the focus release.
 */
package com.mivorio.dev735643.app841983;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
	
	/**
	 * Built lazily by getAudioFocusRequest and then reused, so the request passed when abandoning
	 * focus is the same instance that was passed when requesting it.
	 */
	protected AudioFocusRequest focusRequest = null;
	
	@Override
	protected final void onPlaybackCompleted() {
		//Do nothing
	}
	
	@Override
	final void play(Intent intent) {
		//If the track is already playing and seeking is supported, restart it from the beginning
		if(playbackState == AudioService.PlayerState.Playing && playbackControl != null && playbackControl.supports(PlaybackControl.Capability.SEEK_TO))
			playbackControl.seekTo(0);
		super.play(intent);
	}
	
	@Override
	protected final void onSourceSet(String source) {
		//Do nothing
	}
	
	@Override
	protected final void onTrackUpdate(String title, long duration) {
		//Do nothing
	}

	@Override
	protected final void onPlaybackResumed() {
		//Do nothing
	}

	@Override
	protected final void onPlaybackPaused() {
		//Do nothing
	}

	@Override
	protected final void onPlaybackReleased() {
		//Do nothing
	}

	@Override
	final int getPlaybackMode() {
		return 1;
	}

	@Override
	final int getRepeatMode() {
		return 2;
	}
	
	@Override
	public final String getPlayAction() {
		// These action strings must stay identical to the literals compared in onStartCommand,
		// which checks the literals directly and does not call these getters.
		return "com.mivorio.dev735643.app841983.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev735643.app841983.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev735643.app841983.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev735643.app841983.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev735643.app841983.soundboard.action.REWIND";
	}

	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		if(focusRequest == null)
		{
			// With setWillPauseWhenDucked(true) the system does not lower the volume itself; it
			// notifies the listener. Accepting delayed gain lets a request that cannot be granted
			// at once be granted later through that same listener.
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
								.setAudioAttributes(buildAudioAttributes())
								.setAcceptsDelayedFocusGain(true)
								.setWillPauseWhenDucked(true)
								.setOnAudioFocusChangeListener(audioFocusHelper)
								.build();
		}
		return focusRequest;
	}
	
	@Override
	final void requestAudioFocus() {
		// AudioFocusRequest exists only from Android O, so getAudioFocusRequest is reached only in
		// this branch; older versions fall back to the stream-based request.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// The state changes to FOCUSED only when the helper reports success. A service that is
			// already focused skips the request, so repeated play calls do not ask again.
			if (audioFocusState != AudioService.AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest()))
				audioFocusState = AudioService.AudioFocusState.FOCUSED;
		}
		else if (audioFocusState != AudioService.AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocusForStream(AudioManager.STREAM_MUSIC))
			audioFocusState = AudioService.AudioFocusState.FOCUSED;	
	}
	
	@Override
	final void abandonAudioFocus() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// This mirrors requestAudioFocus. The state drops to NO_FOCUS only if focus was held
			// and the helper confirms the release.
			if (audioFocusState == AudioService.AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocusRequest(getAudioFocusRequest()))
				audioFocusState = AudioService.AudioFocusState.NO_FOCUS;
		}
		else if (audioFocusState == AudioService.AudioFocusState.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus())
			audioFocusState = AudioService.AudioFocusState.NO_FOCUS;		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<SoundboardService>(this);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Called once the MediaPlayer finishes preparing. The state and the notification text are
		// updated before the player actually starts.
		setPlaybackState(AudioService.PlayerState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is ignored. An action that matches none of the literals falls through and
		// has no effect.
		if(intent != null)
		{
			String action = intent.getAction();
			if("com.mivorio.dev735643.app841983.soundboard.action.PLAY".equals(action))
				play(intent);
			else if("com.mivorio.dev735643.app841983.soundboard.action.PAUSE".equals(action))
				pause(true);
			else if("com.mivorio.dev735643.app841983.soundboard.action.SKIP".equals(action))
				skip();
			else if("com.mivorio.dev735643.app841983.soundboard.action.STOP".equals(action))
				stop();
			else if("com.mivorio.dev735643.app841983.soundboard.action.REWIND".equals(action))
				rewind();
			else if("com.mivorio.dev735643.app841983.soundboard.action.URL".equals(action))
				playUrl(intent);
			else if("com.mivorio.dev735643.app841983.soundboard.action.PAUSE_IF_PLAYING".equals(action))
				pauseIfPlaying();
			else if("com.mivorio.dev735643.app841983.soundboard.action.PLAY_IF_PAUSED".equals(action))
				playIfPaused(intent);
		}
		// If the process is killed, the service is not recreated until a new start command
		// arrives.
		return START_NOT_STICKY;
	}
}
