/*
 * Plays a looping beep through one MediaPlayer owned by a single shared instance. setContext must
 * be called before enableBeep, because enableBeep builds the player from the raw beep resource
 * using that context. enableBeep and disableBeep share the playing flag and the player field:
 * enabling always creates a new player, and disabling stops and releases a player that is still
 * sounding.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import android.media.MediaPlayer;

import com.britevio.nabco.netsystem.handyterminal.R;

public class BeepPlayer {
	//-----------------
	// Singleton:
	//-----------------
	private static BeepPlayer instance = new BeepPlayer();
	public static BeepPlayer getInstance() {
		return instance;
	}
	//----------------
	// Properties:
	//----------------
	public void enableBeep() {
		playing = true;
		updatePlayback();
	}
	public void disableBeep() {
		playing = false;
		stopPlayback();
	}
	public void setContext(android.content.Context context) {
		this.context = context;
	}
	//----------------
	// Var:
	//----------------
	private boolean playing;
	private MediaPlayer player;
	private android.content.Context context;
	//----------------
	// Constructor:
	//----------------
	private BeepPlayer() {
		playing = false;
		player = null;
		context = null;
	}
	/**
	 * updatePlayback()
	 */
	private void updatePlayback() {
		// turn off 4 sure:
		if(player != null) {
			if(player.isPlaying()) {
				player.stop();
				player.reset();
				player.release();
				player = null;
			}
		}
		if( playing ) {
			// re-create:
			player = MediaPlayer.create(context, R.raw.beep);
			// Start
			player.start();
			player.setLooping(true);
		}
	}
	/**
	 * stopPlayback()
	 */
	private void stopPlayback() {
		if(player != null) {
			if(player.isPlaying()) {
				player.stop();
				player.reset();
				player.release();
				player = null;
			}
		}
	}
}
