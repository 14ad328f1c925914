/*
 * Loads the MIDI clips for one scene from the "/s.pak" resource into the shared soundData slots,
 * then plays them one at a time through a single shared Player. The constructor sizes the slots
 * and calls loadSounds, so createPlayer and playSound read slots that loadSounds has already
 * filled. playSound checks GameScreen.soundMode first. If the same sound is asked for again it
 * keeps the existing player; otherwise it closes that player and builds a new one with
 * createPlayer. All fields are static, so every instance shares the same player and clips.
 */
package rentetix.GameSound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import rentetix.midlet.GameScreen;

public final class SoundPlayer {

    /**
     * The one player that playSound starts and that stopSound and closePlayer act on.
     */
    static Player currentPlayer;
    static Player loadedPlayer = null;
    /**
     * Number of the sound currentPlayer was built for. It starts at -1, so the first playSound
     * call always builds a new player.
     */
    static byte currentSound = -1;
    /**
     * Indexed by slot number; each entry holds one complete MIDI clip read by loadSounds.
     */
    static byte soundData[][]; //array to store sound data

    public SoundPlayer() {
       
    }

    public SoundPlayer(byte soundid) {
        this.soundData = null;
        System.gc();

        if (soundid < 4)  //scenes below 4 use 6 sound slots
        {
            soundData = new byte[6][1];
        } else {
            if (soundid == 4) //scene 4 keeps sounds 6 and 7 in slots 4 and 5
            {
                soundData = new byte[6][1];
            }
        }

        loadSounds(soundid);
    }

    /**
     * Stops whatever is playing before building the new player. It returns the prefetched player,
     * or null if reading or creation threw.
     */
    final Player createPlayer(byte snd) {
        loadedPlayer = null;
        System.gc();
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
            }
            ByteArrayInputStream bInput = new ByteArrayInputStream(soundData[snd]);
            loadedPlayer = Manager.createPlayer(bInput, "audio/midi");
            loadedPlayer.prefetch();

        } catch (Exception e) {
            System.out.println("Error create snd  " + e);
        }
        return loadedPlayer;
    }

    public final void playSound(byte soundno) {
        try {
            // mode 1: all sound off
            if (GameScreen.soundMode == 1) {
                return;
            }
            // mode 2: only the looping sound 0 plays
            if (soundno != 0 && GameScreen.soundMode == 2) {
                return;
            }
            // When the same sound is requested again, the existing player is stopped and reused
            // instead of being rebuilt.
            if (SoundPlayer.currentSound == soundno) {
                currentPlayer.stop();
            } else {

                try {
                    if (currentPlayer != null) {
                        try {
                            currentPlayer.stop();
                            currentPlayer.close();
                            currentPlayer = null;
                            System.gc();
                            Thread.sleep(10);
                        } catch (Exception e) {
                        }
                    }

                    currentPlayer = createPlayer(soundno);

                    SoundPlayer.currentSound = soundno;
                } catch (Exception e) {
                }
            }

            // Sound 0 loops without end (-1) and every other sound plays once, which is why mode 2
            // still lets sound 0 through.
            currentPlayer.setLoopCount(soundno == 0 ? -1 : 1);
            currentPlayer.prefetch();
            currentPlayer.start();
        } catch (Exception e) {
            System.out.println("e play  " + e);
        }
    }

    public final void stopSound() {
        try {
            if (currentPlayer != null) {
                currentPlayer.stop();
            }
        } catch (Exception e) {
        }
        System.gc();
    }

    public final void closePlayer() {
        try {
            if (currentPlayer != null) {
                currentPlayer.close();
            }
            currentPlayer = null;
        } catch (Exception e) {
        }
    }

    /**
     * The pack begins with a byte giving the clip count, followed by each clip as an int length
     * and that many bytes. Clips are read in order, so earlier clips must be consumed even when a
     * later one goes into their slot. Example: with scene 4 and a count of 8, clips 0–5 fill slots
     * 0–5, then clips 6 and 7 overwrite slots 4 and 5.
     */
    public final void loadSounds(byte sceneNo) {
        try {
            InputStream in = getClass().getResourceAsStream("/s.pak"); //sound pack
            DataInputStream dataIn = new DataInputStream(in);
            byte sndCount = dataIn.readByte();
            byte counter = 0;
            int readBytes = 0;
            if (sceneNo < 4) {
                // This replaces the pack's own count. For these scenes the counter stays at 5 or
                // below, so the slot check below passes for every clip read.
                sndCount = 6;  //scenes below 4 load only the first 6 sounds
            }
            System.out.flush();

            for (counter = 0; counter < sndCount; counter++) {
                if (sceneNo >= 4 || counter <= 5) {
                    readBytes = dataIn.readInt();
                    byte ary[] = new byte[readBytes];
                    for (int i = 0; i < ary.length; i++) {
                        ary[i] = dataIn.readByte();
                    }                  
                        if (sceneNo == 4 && counter == 6) { //scene 4 stores sounds 6 and 7 in slots 4 and 5
                            soundData[4] = new byte[readBytes];
                            soundData[4] = ary;
                        } else if (sceneNo == 4 && counter == 7) {
                            soundData[5] = new byte[readBytes];
                            soundData[5] = ary;
                        } else {
                            soundData[counter] = new byte[readBytes];
                            soundData[counter] = ary;
                        }
                    
                }
            }
            dataIn.close();
            System.gc();
        } catch (Exception e) {
            // A failure part way through leaves the remaining slots as they were before the call.
            System.out.println("Exception in loading sound..." + e);
        }
    }
}
