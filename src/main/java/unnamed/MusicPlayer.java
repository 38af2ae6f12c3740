/*
 * Single shared controller for one looping MIDI player, plus an on/off flag kept in the "music"
 * record store. Construction loads the menu track with music off. loadSettings or handleToggle
 * sets the flag, and resume starts playback only when it is on. Switching tracks closes the old
 * player first. The volume is static, so each new player starts at the last level set.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MusicPlayer {
    private InputStream stream;
    private Player player;
    private VolumeControl volumeControl;
    private boolean enabled;
    private static MusicPlayer instance = null;
    /**
     * Starts at 50 and is applied to each player that playTrack creates.
     */
    private static int volume = 50;

    private MusicPlayer() {
        enabled = false;
        playTrack(0);
    }

    /**
     * Tracks 0, 1 and 2 open the menu, normal and boss files; the player loops without end (-1)
     * and takes the current volume.
     */
    public final void playTrack(int track) {
        try {
            if (player != null) {
                pause();
                player.close();
            }
            switch (track) {
                case 0:
                    stream = Camera.openResource(getClass(), "/music/menu.mid");
                    break;
                case 1:
                    stream = Camera.openResource(getClass(), "/music/normal.mid");
                    break;
                case 2:
                    stream = Camera.openResource(getClass(), "/music/boss.mid");
                    break;
            }
            
                player = Manager.createPlayer(stream, "audio/midi");
                player.prefetch();
                player.setLoopCount(-1);
                volumeControl = (VolumeControl) (player).getControl("VolumeControl");
                volumeControl.setLevel(volume);
                // The stream is closed once the player is prefetched.
                stream.close();
        } catch (Exception ex) {
            System.out.println("create player error!");
        }
    }

    public final void resume() {
        if (!enabled) {
            return;
        }
        // Starting an already running player is skipped, and nothing starts while music is off.
        if (player.getState() == Player.STARTED) {
            return;
        }
        try {
            player.start();
        
        } catch (MediaException ex) {
            System.out.println("player start error");
        }
    }

    /**
     * Stops only a started player; player must already exist.
     */
    public final void pause() {
        if (player.getState() != Player.STARTED) {
            return;
        }
        try {
            player.stop();
        
        } catch (MediaException ex) {
            System.out.println("player start error");
        }
    }

    /**
     * Returns false when no record exists or a read fails, and true after reading it. A first byte
     * of 0 in record 1 means off.
     */
    public final boolean loadSettings() {
        byte b[] = null;
        RecordStore rs;

        try {
            rs = RecordStore.openRecordStore("music", true);
        
            if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                return false;
            } else {
                b = rs.getRecord(1);

            }

            if (b[0] == 0) {
                enabled = false;
            } else {
                enabled = true;

            }
            rs.closeRecordStore();
        
            return true;
        } catch (Exception ex) {
            System.out.println("read rms  error!");
        }
        return false;
    }

    public static MusicPlayer getInstance() {
        if (instance == null) {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public final boolean isMusicOn() {
        return enabled;
    }

    /**
     * The first save adds the record and later saves overwrite record 1, so one byte is all that
     * is stored.
     */
    public final void saveSettings(boolean musicOn) {
        enabled = musicOn;
        byte b[] = new byte[1];
        RecordStore rs;

        try {
            rs = RecordStore.openRecordStore("music", true);
        
            if (rs.getNumRecords() == 0) {
                if (enabled) {
                    b[0] = 1;
                } else {
                    b[0] = 0;
                }
                rs.addRecord(b, 0, 1);
            } else {
                if (enabled) {
                    b[0] = 1;
                } else {
                    b[0] = 0;
                }
                rs.setRecord(1, b, 0, 1);
            }
            rs.closeRecordStore();
        
        } catch (Exception ex) {
            System.out.println("save rms  error!");
        }
    }

    public static int getVolume() {
        return volume;
    }

    /**
     * Values are clamped, so 130 becomes 100 and -5 becomes 0.
     */
    public final void setVolume(int vol) {
        if (vol < 0) {
            vol = 0;
        }
        if (vol > 100) {
            vol = 100;
        }
        
        volume = vol;
        volumeControl.setLevel(volume);
    }

    public static void drawMusicPrompt(Graphics g) {
        // Fills the 240x320 screen, draws the prompt text at (5,160), then lays the overlay on
        // top.
        Draw.drawBox(g, 0, 0, 240, 320);
        Draw.drawText(g, "\u5f00\u542f\u97f3\u4e50\uff1f", 5, 160);
        Draw.drawOverlay(g);
    }

    /**
     * The left soft key turns music on and the right one turns it off. Each flag is consumed, and
     * either choice moves to screen state 1.
     */
    public final void handleToggle() {
        if (GameCanvas.leftSoftKey) {
            GameCanvas.leftSoftKey = false;
            saveSettings(true);
            GameCanvas.screenState = 1;
            resume();
            return;
        }
        if (GameCanvas.rightSoftKey) {
            GameCanvas.rightSoftKey = false;
            saveSettings(false);
            GameCanvas.screenState = 1;
        }
    }
}
