/*
 * Builds the call-audio engine and loads the bundled PCM prompt clips from class-path resources.
 * create picks a branch by platform level and by whether the device has tunables, and logs which
 * branch it took. getPromptFiles and getNumberPrompts hold the clip file names. loadBeep reads
 * from beeps/ and loadChannelBeep from beeps/channels/<language>/, and both go through readAudio,
 * which swaps the two bytes of each 16-bit sample. Loading gives null when a resource cannot be
 * opened or read.
 */
package com.milalia.eptt.android.common.audio;

import android.content.Context;
import android.os.Build;

import com.milalia.eptt.android.common.AudioSettings;
import com.milalia.eptt.android.common.audio.playback.PlatformTunablesFactory;
import com.milalia.eptt.android.common.audio.recorder.RadioVoice;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AudioFactory {

    /**
     * Every branch gets RadioVoice, the one voice copy in the build: the copies for platform level
     * 19 and below (bluetooth/) and for devices with tunables (playback/) stay out of it (README).
     * RadioVoice sets up the tunables' devices itself from DeviceChecks.
     */
    public static RealVoice create(Context context, String[] prompts, RealVoice.VoiceStateListener listener, TimerScheduler timer, int openSlAudioApi) {
        // All three branches build RadioVoice with the same arguments and differ only in the log
        // line they write. Tunables are looked up only above level 19, and a non-null result picks
        // the PT branch.
        if (Build.VERSION.SDK_INT <= 19) {
            Debugger.w("AF", "Use API19 RealVoice");
            return new RadioVoice(context, prompts, listener, timer, openSlAudioApi);
        } else {
            AudioSettings pt = PlatformTunablesFactory.forCurrentDevice();
            if (pt != null) {
                Debugger.w("AF", "Use PT RealVoice");
                return new RadioVoice(context, prompts, listener, timer, openSlAudioApi);
            } else {
                Debugger.w("AF", "Use Current RealVoice");
                return new RadioVoice(context, prompts, listener, timer, openSlAudioApi);
            }
        }
    }

    public static String[] getPromptFiles() {
        // Each call builds a new array, so a change made by one caller is not seen by another.
        return (new String[] {
                 "error-msg.pcm",
                 "call-start.pcm",
                 "floor-deny.pcm",
                 "floor-taken.pcm",
                 "floor-revoke.pcm",
                 "floor-idle.pcm",
                 "floor-grant.pcm",
                 "call-lost.pcm",
                 "new-msg.pcm",
                 "busy-bonk.pcm",
                 "language_select_mode.pcm",
                 "low_battery.pcm"
        });
    }

    public static HashMap<Integer, String> getNumberPrompts() {
        // Double-brace initialisation builds a fresh anonymous HashMap subclass on each call. Keys
        // 0 to 9 map to the spoken digits, while -2 and -1 map to the language-selected and
        // channel-word clips.
        return new HashMap<Integer, String>() {{
            put(-2, "language_selected.pcm");
            put(-1, "word_channel.pcm");
            put(0, "zero.pcm");
            put(1, "one.pcm");
            put(2, "two.pcm");
            put(3, "three.pcm");
            put(4, "four.pcm");
            put(5, "five.pcm");
            put(6, "six.pcm");
            put(7, "seven.pcm");
            put(8, "eight.pcm");
            put(9, "nine.pcm");
        }};
    }

    private static String normalizeLanguage(String language) {
        // Only en and es are accepted, and any other value, null included, falls back to en. For
        // example, fr resolves to beeps/channels/en/.
        Set<String> SUPPORTED_LANGUAGES = new HashSet<>(Arrays.asList("en", "es"));
        String norm_language = language;
        if (!SUPPORTED_LANGUAGES.contains(norm_language)) {
            norm_language = "en";
        }
        return norm_language;
    }

    public static byte[] loadChannelBeep(String toneResId, final String lang) {
        InputStream readPCM = null;

        // Only names found among the values of getNumberPrompts are opened. Any other name leaves
        // readPCM null, so readAudio returns null without throwing.
        if ((getNumberPrompts().containsValue(toneResId))) {
            String norm_lang = normalizeLanguage(lang);
            // The path is relative to this class's package, because getResourceAsStream is called
            // on the class without a leading slash.
            readPCM = AudioFactory.class.getResourceAsStream("beeps/channels/" + norm_lang + "/" + toneResId);
        }
        try {
            return readAudio(readPCM);
        } catch (IOException io) {
            Debugger.i("AF","Could not find beep resource: " + toneResId);
            Debugger.e("AF","loadClip threw up: ", io);
            io.printStackTrace();
        }
        return null;
    }

    public static byte[] loadBeep(String toneResId) {
        // No name check is made here, so a name with no matching resource gives a null stream and
        // then a null result.
        InputStream readPCM = AudioFactory.class.getResourceAsStream("beeps/" + toneResId);
        try {
            return readAudio(readPCM);
        } catch (IOException io) {
            Debugger.i("AF","Could not find beep resource: " + toneResId);
            Debugger.e("AF","loadClip threw up: ", io);
            io.printStackTrace();
        }
        return null;
    }

    /**
     * Reads the whole stream into a buffer that starts at 128000 bytes and doubles whenever it is
     * full, then returns a byte-swapped copy. A null stream gives null.
     */
    private static byte[] readAudio(InputStream readPCM) throws IOException {
        byte[] pcmBytes;
        if (readPCM != null) {
            byte[] fileBytes = new byte[128000];
            DataInputStream dataInputStream = new DataInputStream(readPCM);
            int i = 0;
            try {
                while (true) {
                    // Growth is checked before each read, so the write below never runs past the
                    // buffer.
                    if (i == fileBytes.length) {
                        fileBytes = Arrays.copyOf(fileBytes, fileBytes.length * 2);
                    }
                    // i++ runs before readByte throws at end of stream, so i ends one past the
                    // number of bytes read, which is why i - 1 is used below. Example: a 4-byte
                    // stream ends with i = 5.
                    fileBytes[i++] = dataInputStream.readByte();
                }
            } catch (EOFException e) {
                // Expected end of file
            } finally {
                // Closing the DataInputStream also closes the resource stream it wraps, both at
                // normal end of stream and when a read fails.
                dataInputStream.close();
            }
            // Swap the byte order of each 16-bit sample
            pcmBytes = new byte[i - 1];
            // Each pair of bytes is swapped, so 01 02 03 04 becomes 02 01 04 03. With an odd byte
            // count the last byte falls outside the loop and stays zero, and an empty stream gives
            // an empty array.
            for (int x = 0; x < (i - 1) / 2; x++) {
                byte a = fileBytes[x * 2];
                byte b = fileBytes[(x * 2) + 1];
                // Little endian to big endian
                int y = (((b & 0xff) << 8) | (a & 0xff));
                pcmBytes[x * 2] = (byte) (y >> 8);
                pcmBytes[(x * 2) + 1] = (byte) (y & 0xff);
            }
            return pcmBytes;
        }
        return null;
    }
}
