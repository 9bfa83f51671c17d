package com.zenvarel.combineplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import com.google.android.exoplayer2.demo.UEventObserver;
import com.zenvarel.Host;
import com.zenvarel.exoplayer2.demo.R;
import com.zenvarel.videoplayer.Movie;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

/** The certification logos of MoviePlayer, fed with the kernel's raw audio uevents. */
@RunWith(RobolectricTestRunner.class)
public class CertificationTipUtilsTest {
    private static final String AUDIO = "ACTION=change\0DEVPATH=/devices/platform/auge_sound\0SUBSYSTEM=platform\0";
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void audioUeventShowsItsLogoAndItHidesAgain() throws Exception {
        Host.wav(new File(Movie.folder(storage.getRoot()), "long.wav"), 60000);
        Activity mp = Movie.open("long.wav");
        View logo = mp.findViewById(R.id.CertificationAudio);
        View prompt = mp.findViewById(R.id.doblyatomstext);
        uevent(AUDIO + "AUDIO_FORMAT=2");
        Host.run(900);
        assertEquals(View.GONE, logo.getVisibility());
        Host.run(200);
        assertEquals(View.VISIBLE, logo.getVisibility());
        Host.run(2000);
        assertEquals(View.GONE, logo.getVisibility());

        // A prompt-on format shows the text for 4 s; other devices and format 0 show nothing.
        uevent(AUDIO + "AUDIO_FORMAT=17");
        uevent(AUDIO.replace("auge_sound", "auge_sound2") + "AUDIO_FORMAT=3");
        uevent(AUDIO + "AUDIO_FORMAT=0");
        Host.run(1100);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals(View.GONE, logo.getVisibility());
        Host.run(4000);
        assertEquals(View.GONE, prompt.getVisibility());

        // Leaving the file closes its logo at once.
        uevent(AUDIO + "AUDIO_FORMAT=12");
        Host.run(1100);
        assertEquals(View.VISIBLE, logo.getVisibility());
        Movie.tap(R.id.exo_next);
        assertEquals(View.GONE, logo.getVisibility());

        // Once MoviePlayer has stopped, nothing observes the audio device.
        CertificationTipUtils tips = Movie.get(mp, "mCertificationTipUtils");
        mp.finish();
        Host.run(100);
        uevent(AUDIO + "AUDIO_FORMAT=2");
        assertFalse(tips.getCertificationHandler().hasMessages(CertificationTipUtils.MSG_SHOW));
    }

    /** Hands a raw uevent to the observers and waits until their thread has delivered it. */
    private static void uevent(String raw) throws Exception {
        Method dispatch = UEventObserver.class.getDeclaredMethod("dispatch", String.class);
        dispatch.setAccessible(true);
        dispatch.invoke(null, raw);
        Field thread = UEventObserver.class.getDeclaredField("THREAD");
        thread.setAccessible(true);
        ((ExecutorService) thread.get(null)).submit(() -> { }).get();
    }
}
