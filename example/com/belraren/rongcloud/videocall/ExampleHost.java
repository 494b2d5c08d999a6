/*
 * The host's part: under Robolectric it starts the module as the APICloud engine does and plays a
 * session of JS calls and other users' acts from a file, printing every callback.
 *   mvn -q test -Dtest=ExampleHost [-Dsession=FILE]
 */
package com.belraren.rongcloud.videocall;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.uzmap.pkg.uzcore.UZAppActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import io.rong.imlib.RongServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    UZAppActivity activity;
    UZRCVideoCall module;

    /** Starts the host activity with that config.xml and the module on its page. */
    static ExampleHost start(String config) {
        // The device's part: the camera and microphone granted, and a default ringtone to play.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        ExampleHost host = new ExampleHost();
        host.activity = Robolectric.buildActivity(UZAppActivity.class, new Intent().putExtra("config", config)).setup().get();
        host.module = new UZRCVideoCall(new UZWebView(host.activity));
        return host;
    }

    /** The JS call module.method(params, callback): the list gets each callback, now and later. */
    List<Object> call(String method, String params) throws Exception {
        List<Object> answers = new ArrayList<Object>();
        UZModuleContext context = new UZModuleContext(new JSONObject(params), activity, ret -> {
            System.out.println("< " + method + " " + ret);
            answers.add(ret);
        });
        UZRCVideoCall.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return answers;
    }

    /** The views that the module put on the window, over the page. */
    List<View> views() {
        ViewGroup window = activity.getWindowLayout();
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < window.getChildCount(); i++)
            if (!(window.getChildAt(i) instanceof UZWebView))
                views.add(window.getChildAt(i));
        return views;
    }

    @Test
    public void session() throws Exception {
        ExampleHost host = start("example/config.xml");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session", "example/session.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] words = line.split(" ", 3);
            List<View> before = host.views();
            System.out.println("> " + line);
            if (words[0].equals("peer")) {
                RongServer.act(words[1], new JSONObject(words.length > 2 ? words[2] : "{}"));
            } else {
                String params = line.substring(words[0].length()).trim();
                host.call(words[0], params.isEmpty() ? "{}" : params);
            }
            if (!host.views().equals(before)) {
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("  window: " + host.views().size() + " view(s)");
                for (View view : host.views())
                    System.out.println("  " + view.getClass().getSimpleName() + " x=" + view.getLeft() + " y=" + view.getTop()
                            + " w=" + view.getWidth() + " h=" + view.getHeight());
            }
        }
    }
}
