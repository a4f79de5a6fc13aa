package com.Syrefen.Denak.Ayam.Hutan.Offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The steps of the tests of the screens written in Audio267411's form: the screen runs through its
 * real playlist manager and services with the host's part done here, and is worked as a user works
 * it (rows, buttons, menus, dialogs). A screen's test names the screen and its string-arrays.
 */
abstract class AudioScreenSteps<A extends Activity> {
    static final int DURATION = 65000;

    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    final List<String> titles;
    final String[] descriptions;
    final String[] files;
    private final Class<A> type;
    private final String name;
    ActivityController<A> controller;
    A screen;

    AudioScreenSteps(Class<A> type, int titlesId, int descriptionsId, int filesId) {
        this.type = type;
        name = type.getSimpleName();
        titles = Arrays.asList(app.getResources().getStringArray(titlesId));
        descriptions = app.getResources().getStringArray(descriptionsId);
        files = app.getResources().getStringArray(filesId);
    }

    /** Whether the screen shows its track info dialog. */
    abstract boolean showingTrackInfo();

    @Before
    public void setUp() throws Exception {
        // The device's part: every track opens as DURATION ms of sound, prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        host.bind(new Intent("com.Syrefen.Denak.Ayam.Hutan.Offline.audio.action.START", null, app, AudioService.class));
    }

    /** Starts the screen and runs what it starts until it is done. */
    void start() throws Exception {
        controller = Robolectric.buildActivity(type).setup().visible();
        screen = controller.get();
        host.runStartedServices();
    }

    /** Starts the screen once, leaves it, changes its saved playlist file and starts it again. */
    void restartWithSavedFile(String from, String to) throws Exception {
        start();
        controller.pause().stop().destroy();
        host.runStartedServices();
        Files.writeString(saved().toPath(), Files.readString(saved().toPath()).replace(from, to));
        start();
    }

    File saved() {
        return app.getFileStreamPath(name + "_playlist.json");
    }

    ListView list() {
        return screen.findViewById(R.id.recycler);
    }

    List<String> rows() {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            shown.add(((TextView) list().getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return shown;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runStartedServices();
    }

    AudioService service() {
        return host.service(AudioService.class);
    }

    /** Taps the row of a track and checks that it plays, with its title and times shown. */
    void playRow(int index) throws Exception {
        list().getChildAt(index).performClick();
        host.runStartedServices();
        assertTrue(service().isPlaying());
        assertEquals(titles.get(index), service().getCurrentItem().title);
        assertEquals(titles.get(index), text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
    }

    /** Opens a row's context menu, as a long press does, and picks the item with that title. */
    void contextItem(int row, int title) throws Exception {
        assertTrue(list().getChildAt(row).showContextMenu());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(app.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                host.runStartedServices();
                return;
            }
        }
        throw new AssertionError("no item " + app.getString(title));
    }

    /** Picks Track info on a row and waits for the info dialog. */
    Dialog trackInfo(int row) throws Exception {
        contextItem(row, R.string.audio_context_menu_track_info);
        Host.idleUntil(this::showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** The text a field of the info dialog shows, null when it is hidden. */
    static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    /** The device's part: the file of a track's asset, known by where it lies in the package, has these tags. */
    void tagAsset(int track, String artist, String album, String year) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = app.getAssets().openFd(files[track]);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Writes the screen's playlist file with a live last track whose server is on 127.0.0.1. */
    void liveLastTrack(HttpServer server) throws Exception {
        server.start();
        String[] uris = files.clone();
        uris[2] = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(name + "/playlist_750088_697570_" + name.substring(5), null);
        builder.expand(uris, titles.toArray(new String[0]), descriptions, new String[] {"ASSET", "ASSET", "LIVE"});
        new Playlist.PlaylistLoader(builder.build()).save(app, saved().getName());
    }

    /** A stream server on 127.0.0.1 whose statistics page is answered once release is counted down. */
    static HttpServer streamServer(String page, CountDownLatch release) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return server;
    }

    /** The device's part: its shared storage is there, and the app may not yet change settings or write to it. */
    void neitherSettingsNorStorageAllowed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Agrees to changing settings in the system screen the app opens, then grants the storage it asks for. */
    void allowAtBothPermissionSteps() throws Exception {
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        host.runStartedServices();
    }
}
