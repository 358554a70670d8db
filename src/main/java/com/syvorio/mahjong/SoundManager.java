/*
 * Plays short sounds through one SoundPool held in static state. Initialise must run first to
 * create the pool. The Effect constants then load, play, pause and stop single named sounds, each
 * keeping its own sound and stream ids. loadSoundEffects and playNextEffect handle a separate
 * array of effects played in rotation, and the soundOn flag gates playback for both paths.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;

/**
 * Wrapper for the soundpool class.
 */
public abstract class SoundManager {

  /**
   * Encapsulates sounds so we can query state;
   */
  public enum Effect {
    INTRO, GAME_WON, GAME_LOST, TICK_TOCK, NEW_GAME;

    /**
     * Zero means not loaded, and load and unLoad test it, so repeated calls do nothing.
     */
    int soundId = 0;
    /**
     * Zero means the last play gave no stream; stop, pause and resume skip when it is zero.
     */
    int streamId = 0;

    void load(Activity activity, int soundResourceId) {
      // Does nothing until Initialise has created the pool, so an effect loaded before that stays
      // silent.
      if ((soundId == 0) && (sounds != null)) {
        soundId = sounds.load(activity, soundResourceId, 1);
      }
    }

    void unLoad() {
      if ((soundId != 0) && (sounds != null)) {
        sounds.unload(soundId);
        soundId = 0;
      }
    }

    int play(float vol) {
      // Cleared first so a skipped play returns 0 and later stop, pause or resume calls leave any
      // earlier stream alone.
      streamId = 0;
      if (soundOn && soundId != 0 && sounds != null) {
        // Same volume on left and right, priority 0, no loop, normal rate.
        streamId = sounds.play(soundId, vol, vol, 0, 0, 1.0f);
      }
      return streamId;
    }

    int play() {
      return play(1.0f);
    }

    void stop() {
      if (soundOn && sounds != null && streamId != 0) {
        sounds.stop(streamId);
        // Only stop forgets the stream id; pause keeps it so resume can continue the same stream.
        streamId = 0;
      }
    }

    void pause() {
      if (soundOn && sounds != null && streamId != 0) {
        sounds.pause(streamId);
      }
    }

    void resume() {
      if (soundOn && sounds != null && streamId != 0) {
        sounds.resume(streamId);
      }
    }

  }




  private static final String LOG_TAG = "SoundEffects";

  private static SoundPool sounds = null;
  private static int soundResources[] = null;
  private static int soundEffects[] = null;
  private static int nextSound = 0;
  private static boolean soundOn = true;

  // Global stuff - sound pool, all sounds used
  public static void Initialise(Activity activity) {
    // Hardware volume keys control the music stream
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    if (sounds == null) {
      // Up to 10 sounds can play at once. The pool is created only once, so later calls keep the
      // sounds already loaded.
      sounds = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }
  }

  // Individual sound effects
  public static void loadIntroSound(Activity activity) {
    Effect.INTRO.load(activity, R.raw.tada);
  }

  public static void releaseIntroSound() {
    Effect.INTRO.unLoad();
  }

  public static void loadNewGameSound(Activity activity, int resourceId) {
    Effect.NEW_GAME.load(activity, resourceId);
  }

  public static void releaseNewGameSound() {
    Effect.NEW_GAME.unLoad();
  }

  public static void loadEndOfGameSounds(Activity activity, int gameWon, int gameLost, int tickTock) {
    Effect.GAME_WON.load(activity, gameWon);
    Effect.GAME_LOST.load(activity, gameLost);
    Effect.TICK_TOCK.load(activity, tickTock);
  }

  public static void releaseEndOfGameSounds() {
    Effect.GAME_WON.unLoad();
    Effect.GAME_LOST.unLoad();
    Effect.TICK_TOCK.unLoad();
  }


  // Array of sound fx
  /*
   * Load the sounds if we are passed a new set of ids
    */
  public static void loadSoundEffects(Activity activity, int [] resources) {
    // Compared by reference, so passing the same array instance again skips reloading and only
    // rewinds the rotation.
    if (resources != soundResources) {
      soundResources = resources;
      if (soundEffects != null) {
        // Clear out any previous
        for (int s : soundEffects) {
          sounds.unload(s);
        }
      }

      // The id array is reused when its length matches the new resources; otherwise a new one is
      // made.
      if ((soundEffects == null) || (resources.length != soundEffects.length)) {
        soundEffects = new int[resources.length];
      }
      for (int i = 0; i < resources.length; i++) {
        soundEffects[i] = sounds.load(activity, resources[i], 1);
      }
    }
    nextSound = 0;
  }

  // Reset the sound effects array
  public static void reset() {
    nextSound = 0;
  }

  // Turn sound on or off.
  public static void setSoundOn(boolean on) {
    soundOn = on;
  }


  // Play the next effect in the array, wrapping round at the end
  public static void playNextEffect() {
    if (soundOn && sounds != null) {
      // With three effects, successive calls play indexes 0, 1 and 2, then wrap back to 0.
      sounds.play(soundEffects[nextSound++], 1.0f, 1.0f, 0, 0, 1.0f);

      if (nextSound >= soundEffects.length) {
        nextSound = 0;
      }
    }
  }



  // Play and control individual effects
  public static void PlaySound(Effect effect, float vol) {
    effect.play(vol);
  }
  public static void PlaySound(Effect effect) {
    effect.play();
  }

  public static void StopSound(Effect effect) {
    effect.stop();
  }

  public static void PauseSound(Effect effect) {
    effect.pause();
  }

  public static void ResumeSound(Effect effect) {
    effect.resume();
  }

  public static void unloadSound(Effect effect) {
    effect.unLoad();
  }


}
