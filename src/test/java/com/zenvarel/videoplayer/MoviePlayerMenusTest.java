/*
 * Drives the movie player's option menus and dialogs through helpers inherited from MenuTestBase.
 * Those helpers open a file with given track formats and expose the player activity, the engine,
 * the system property store and a fake sysfs root. Each test opens a file, clicks a control button
 * and picks rows by index. It then checks the menu labels, dialog texts, toasts, engine volumes,
 * properties or sysfs nodes the choice should change. In the expected row lists, a leading
 * asterisk marks the entry the menu shows as current, so reopening a menu checks that a choice was
 * kept.
 */
package com.zenvarel.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.zenvarel.Host;
import com.zenvarel.exoplayer2.demo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class MoviePlayerMenusTest extends MenuTestBase {
    /**
     * Reads a whole node under the fake sysfs root with the platform default charset and trims
     * nothing, so a written value such as "3dtb" or "0x05" must match exactly.
     */
    private String node(String path) throws Exception {
        return new String(Files.readAllBytes(new File(sysfs, path).toPath()));
    }

    @Test
    public void subtitleBesideTheFileGetsATextTabAndItsSettings() throws Exception {
        // The .srt and .sub files are empty and only need to exist beside clip.mkv under its base
        // name; the player is expected to offer them in a Text tab next to the file's video and
        // audio tracks.
        new File(storage.getRoot(), "Movies").mkdirs();
        new File(storage.getRoot(), "Movies/clip.srt").createNewFile();
        new File(storage.getRoot(), "Movies/clip.sub").createNewFile();
        open("clip.mkv", video(480, 480), audio("audio/mp4a-latm", 2, "en"));
        assertTrue(enabled(R.id.subtitle_setting_button));

        click(R.id.select_tracks_button);
        // tabs(2) is expected to switch to index 2 of the tab list, Text, where None comes before
        // the two text tracks; selecting "1" moves the star there before OK is tapped.
        assertEquals(Arrays.asList("Video", "Audio", "Text"), tabs(2));
        assertEquals(Arrays.asList("None", "*0", "1"), tracks(null));
        assertEquals(Arrays.asList("None", "0", "*1"), tracks("1"));
        tap(dialog(), R.id.track_selection_dialog_ok_button);
        // With text track 1 chosen the subtitle settings button is expected to be disabled, while
        // track 0 leaves it usable, as the settings dialog opened below shows font size 20.
        assertFalse(enabled(R.id.subtitle_setting_button));

        click(R.id.select_tracks_button);
        tabs(2);
        assertEquals(Arrays.asList("None", "0", "*1"), tracks(null));
        tracks("0");
        tap(dialog(), R.id.track_selection_dialog_ok_button);
        click(R.id.subtitle_setting_button);
        assertEquals("20", text(dialog(), R.id.sub_font111));
        tap(dialog(), R.id.button_canncel);

        click(R.id.select_tracks_button);
        tabs(2);
        // Choosing None and confirming must clear the text selection, which the reopened dialog
        // shows by starring None.
        tracks("None");
        tap(dialog(), R.id.track_selection_dialog_ok_button);
        click(R.id.select_tracks_button);
        tabs(2);
        assertEquals(Arrays.asList("*None", "0", "1"), tracks(null));
    }

    @Test
    public void teletextPageGoesToTheSubtitleEngine() throws Exception {
        open("news.ts", video(480, 480));
        click(R.id.ttPageBtn);
        Dialog page = dialog();
        assertEquals("888", text(page, R.id.tt_page_no));
        ((EditText) page.findViewById(R.id.tt_page_no)).setText("123");
        tap(page, R.id.tt_button_ok);
        assertEquals("Page set", ShadowToast.getTextOfLatestToast());
        // get reads private fields by name, so renaming mSubtitleManager, mTtMagazine or mTtPage
        // breaks this test.
        Object subtitles = get(player, "mSubtitleManager");
        assertEquals(Arrays.asList(1, 0x23), Arrays.asList(get(subtitles, "mTtMagazine"), get(subtitles, "mTtPage")));
        tap(page, R.id.tt_button_canncel);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertEquals(0x24, get(subtitles, "mTtPage"));
    }

    @Test
    public void displayModeSizesTheSurface() throws Exception {
        open("square.mkv", video(480, 480));
        // Row i holds the expected surface size after picking display mode i on a 480x480 video,
        // in the menu's row order: Normal 320x320, Full screen 320x470, 4:3 320x240, 16:9 320x180,
        // Original 320x320.
        int[][] sizes = {{320, 320}, {320, 470}, {320, 240}, {320, 180}, {320, 320}};
        for (int mode = 0; mode < sizes.length; mode++) {
            click(R.id.DisplayBtn);
            pick(mode);
            android.view.ViewGroup.LayoutParams lp = player.findViewById(R.id.SurfaceViewRoot).getLayoutParams();
            assertEquals("mode " + mode, sizes[mode][0] + "x" + sizes[mode][1], lp.width + "x" + lp.height);
        }
        // The loop's last pick was mode 4, so the reopened menu must star Original.
        click(R.id.DisplayBtn);
        assertEquals(Arrays.asList("Normal", "Full screen", "4:3", "16:9", "*Original"), rows());
    }

    @Test
    public void displayModeOfASoundFileIsRefused() throws Exception {
        // song.wav is opened with no video format, so the display menu must not open and a toast
        // gives the reason instead.
        open("song.wav");
        click(R.id.DisplayBtn);
        assertEquals("This file has no video", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeModeOffReopensWithoutTheResumeQuestion() throws Exception {
        open("a.wav");
        click(R.id.ResumeBtn);
        assertEquals(Arrays.asList("*On", "Off"), rows());
        // Picking Off must persist, so reopening the same file skips the resume question; picking
        // On again brings the question back on the next open.
        pick(1);
        open("a.wav");
        assertFalse(Host.texts().contains(player.getString(R.string.str_resume_play)));
        click(R.id.ResumeBtn);
        assertEquals(Arrays.asList("On", "*Off"), rows());
        pick(0);
        open("a.wav");
        assertTrue(Host.texts().contains(player.getString(R.string.str_resume_play)));
    }

    @Test
    public void soundTrackSilencesTheOtherSide() throws Exception {
        open("a.wav");
        click(R.id.audio_option_button);
        assertEquals(Arrays.asList("Sound Track", "Audio Offset", "DTS DRC"), rows());
        pick(0);
        assertEquals(Arrays.asList("*Stereo", "Left mono", "Right mono", "Left and right mix"), rows());
        // Right mono is expected to mute the left channel (left 0, right 1) and Left mono the
        // reverse, the same volume pairs MediaPlayerExt.setSoundTrack sets.
        pick(2);
        assertEquals(0f, engine.getLeftVolume(), 0);
        assertEquals(1f, engine.getRightVolume(), 0);
        click(R.id.audio_option_button);
        pick(0);
        assertEquals(Arrays.asList("Stereo", "Left mono", "*Right mono", "Left and right mix"), rows());
        pick(1);
        assertEquals(1f, engine.getLeftVolume(), 0);
        assertEquals(0f, engine.getRightVolume(), 0);
    }

    @Test
    public void audioOffsetAndDtsDrcSlidersKeepTheirValues() throws Exception {
        open("a.wav");
        // The first round sees the defaults, offset progress 20 shown as " 0ms" and DRC 0; the
        // second checks that the values set in the first round, 25 shown as " 50ms" and DRC 5,
        // were kept when the dialogs reopen.
        for (int round = 0; round < 2; round++) {
            click(R.id.audio_option_button);
            pick(1);
            Dialog offset = dialog();
            SeekBar bar = offset.findViewById(R.id.seekbar);
            assertEquals("Audio Offset", text(offset, R.id.title));
            assertEquals(round == 0 ? " 0ms" : " 50ms", text(offset, R.id.tip));
            assertEquals(round == 0 ? 20 : 25, bar.getProgress());
            // Moving the bar 5 steps above its zero point at 20 must update the tip to " 50ms" at
            // once, before OK is tapped.
            bar.setProgress(25);
            assertEquals(" 50ms", text(offset, R.id.tip));
            tap(offset, R.id.ok);
            assertFalse(offset.isShowing());

            click(R.id.audio_option_button);
            pick(2);
            Dialog drc = dialog();
            assertEquals("DTS DRC", text(drc, R.id.title));
            assertEquals(round == 0 ? 0 : 5, ((SeekBar) drc.findViewById(R.id.seekbar)).getProgress());
            ((SeekBar) drc.findViewById(R.id.seekbar)).setProgress(5);
            assertEquals(" 5 / 100 ", text(drc, R.id.tip));
            tap(drc, R.id.ok);
        }
        // The 50 ms offset is expected in both delay properties as 50000, in microseconds, and DRC
        // 5 both as a property and in the dts node as two-digit hex "0x05".
        assertEquals("50000", system.getPropertyString("persist.vendor.sys.media.amnuplayer.audio.delayus", ""));
        assertEquals("50000", system.getPropertyString("vendor.media.amnuplayer.audio.delayus", ""));
        assertEquals("5", system.getPropertyString("persist.vendor.sys.dtsdrcscale", ""));
        assertEquals("0x05", node("sys/class/audiodsp/dts_dec_control"));
    }

    @Test
    public void threeDModeIsSetOrRefusedWithItsMessage() throws Exception {
        open("square.mkv", video(480, 480));
        click(R.id.play_3D_btn);
        assertEquals(Arrays.asList("*3D off", "Left-right", "Top-bottom", "Frame packing"), rows());
        pick(2);
        // Top-bottom is expected to write "3dtb" to the 3d_mode node and raise no toast.
        assertEquals("3dtb", node("sys/class/display/3d_mode"));
        click(R.id.play_3D_btn);
        assertEquals(Arrays.asList("3D off", "Left-right", "*Top-bottom", "Frame packing"), rows());
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        // Replacing the node file with a directory of the same name makes the next write fail, so
        // picking Frame packing must show the refusal toast and leave the menu on 3D off.
        new File(sysfs, "sys/class/display/3d_mode").delete();
        new File(sysfs, "sys/class/display/3d_mode").mkdirs();
        pick(3);
        assertEquals("3D is not supported", ShadowToast.getTextOfLatestToast());
        click(R.id.play_3D_btn);
        assertEquals(Arrays.asList("*3D off", "Left-right", "Top-bottom", "Frame packing"), rows());
    }

    @Test
    public void vrOptionsWriteTheirNodes() throws Exception {
        open("square.mkv", video(480, 480));
        // Opening a video is expected to set vr_enable to 1 already, with Middle as the starred
        // default mode.
        assertEquals("1", node("sys/module/ionvideo/parameters/vr_enable"));
        click(R.id.MoreSetBtn);
        assertEquals(Arrays.asList("VR Mode", "Switch Codec"), rows());
        pick(0);
        assertEquals(Arrays.asList("Full", "*Middle", "Left", "Right", "Montage"), rows());
        pick(3);
        assertEquals("1", node("sys/module/ionvideo/parameters/vr_enable"));
        // Right is row 3 but is expected as vr_mode 2, and picking Full is expected to turn VR off
        // by writing vr_enable 0.
        assertEquals("2", node("sys/module/ionvideo/parameters/vr_mode"));
        click(R.id.MoreSetBtn);
        pick(0);
        assertEquals(Arrays.asList("Full", "Middle", "Left", "*Right", "Montage"), rows());
        pick(0);
        assertEquals("0", node("sys/module/ionvideo/parameters/vr_enable"));
    }

    @Test
    public void codecChoiceIsConfirmedThenSetAndKept() throws Exception {
        open("a.wav");
        click(R.id.MoreSetBtn);
        pick(1);
        assertEquals(Arrays.asList("*Native player", "OMX decoder"), rows());
        // Picking the codec that is already current closes the menu with no confirmation; picking
        // the other one raises an AlertDialog whose positive button applies it.
        pick(0);
        assertFalse(dialog().isShowing());
        click(R.id.MoreSetBtn);
        pick(1);
        pick(1);
        ((androidx.appcompat.app.AlertDialog) dialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Host.run lets the work posted after confirming run before the property is read.
        Host.run(500);
        // The OMX choice is expected to store "false" in media.amplayer.enable, and the reopened
        // menu then stars OMX decoder.
        assertEquals("false", com.zenvarel.app.SystemControlManager.getInstance()
                .getPropertyString("media.amplayer.enable", ""));
        click(R.id.MoreSetBtn);
        pick(1);
        assertEquals(Arrays.asList("Native player", "*OMX decoder"), rows());
    }

    @Test
    public void fileInfoShowsNameTypeSizeAndDuration() throws Exception {
        open("a.wav");
        click(R.id.InfoBtn);
        Dialog info = dialog();
        assertEquals("Name\t: a.wav", text(info, R.id.filename));
        assertEquals("Format\t: WAV", text(info, R.id.filetype));
        // Size is expected in kB with two decimals and duration as hh:mm:ss, both taken from the
        // a.wav this test base creates.
        assertEquals("Size\t: 80.04 kB", text(info, R.id.filesize));
        assertEquals("Duration\t: 00:00:05", text(info, R.id.duration));
        tap(info, R.id.info_ok);
        assertFalse(info.isShowing());
    }
}
