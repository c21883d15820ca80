/*
 * Robolectric tests of the file browser on the main screen, from the app's start. Before each
 * test, Music gets a folder album holding pic.jpg of 10 bytes, doc.pdf of 2048 bytes and song.mp3
 * of 5 bytes, and the left panel opens on Music. Rows are read by building them from the panel
 * list's adapter, so taps go straight to the adapter's listeners. Tapping lyFileItem opens an
 * entry, and tapping lyEvent picks or unpicks it into the right panel. Picks persist in ConfigData
 * across a restart.
 */
package com.obvirel.be2share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.support.v4.app.Fragment;

import com.obvirel.be2share.fileshare.app.ConfigData;
import com.obvirel.be2share.fileshare.app.R;
import com.obvirel.be2share.fileshare.app.file_share.FileView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Browsing, opening, picking and removing files, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest extends AppTest {
    static File music;

    /**
     * The rows come out in name order, album, doc.pdf, song.mp3, which is what the position-based
     * taps and assertions in the tests rely on.
     */
    @Before
    public void makeFiles() throws Exception {
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        new File(music, "album").mkdirs();
        write(new File(music, "album/pic.jpg"), 10);
        write(new File(music, "doc.pdf"), 2048);
        write(new File(music, "song.mp3"), 5);
    }

    /**
     * Each byte is the low 8 bits of i * 7, so size 3 gives 0, 7 and 14. Only the length matters
     * here, for example 2048 bytes shown as "2 KB".
     */
    static void write(File file, int size) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        for (int i = 0; i < size; i++)
            out.write(i * 7);
        out.close();
    }

    /**
     * "left" is the browser and "right" the picked list. Both are child fragments of the "main"
     * fragment.
     */
    static Fragment panel(String tag) {
        return fragment("main").getChildFragmentManager().findFragmentByTag(tag);
    }

    /** The row view that the panel's list adapter makes for the position. */
    static View row(String panelTag, int position) {
        // Passing a null convertView makes the adapter build a fresh row, so this works without
        // the ListView being laid out. The row is a new view on every call.
        ListView list = (ListView) panel(panelTag).getView().findViewById(R.id.lvFile);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The count comes from the adapter, not from the views currently on screen.
     */
    static int rows(String panelTag) {
        return ((ListView) panel(panelTag).getView().findViewById(R.id.lvFile)).getAdapter().getCount();
    }

    static void tap(View row, int id) {
        row.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Scans every left-panel row by its name text, building each row anew; false if no row
     * matches.
     */
    private static boolean listed(String name) {
        for (int i = 0; i < rows("left"); i++)
            if (text(row("left", i), R.id.tvName).equals(name))
                return true;
        return false;
    }

    /**
     * Returns the resource id the row's icon drawable was created from, so icons can be compared
     * with R.drawable ids.
     */
    private int icon(int position) {
        return shadowOf(((ImageView) row("left", position).findViewById(R.id.ivKind)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The 2048-byte doc.pdf shows "2 KB". Opening album leaves one jpg row, and the breadcrumb bar
     * then holds an "album" button first. Clicking its second child brings back the three Music
     * rows.
     */
    @Test
    public void browseWithIconsIntoAFolderAndBackByTheBreadcrumb() {
        start();
        assertEquals(3, rows("left"));
        assertEquals("album", text(row("left", 0), R.id.tvName));
        assertEquals("2 KB", text(row("left", 1), R.id.tvSize));
        assertEquals(R.drawable.icon_folder, icon(0));
        assertEquals(R.drawable.icon_pdf, icon(1));
        assertEquals(R.drawable.icon_mp3, icon(2));

        tap(row("left", 0), R.id.lyFileItem);
        assertEquals(1, rows("left"));
        assertEquals(R.drawable.icon_jpg, icon(0));
        RelativeLayout crumbs = (RelativeLayout) panel("left").getView().findViewById(R.id.lyHorizon2);
        assertEquals("album", ((Button) crumbs.getChildAt(0)).getText().toString());
        crumbs.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, rows("left"));
    }

    @Test
    public void shortcutsHomeAndReceivedFolder() throws Exception {
        // The received folder gets a zip and an apk. The apk is copied from target/noicon.apk, so
        // that file must exist before the test runs.
        write(new File(FileView.DEFAULT_PATH, "got.zip"), 3);
        // A received app whose icon is no bitmap is listed too.
        Files.copy(new File("target/noicon.apk").toPath(), new File(FileView.DEFAULT_PATH, "game.apk").toPath());
        start();
        // btnDefaultDir lists the received folder and btnHome a level where Music is listed.
        // btnMusic marks itself selected.
        click(panel("left"), R.id.btnDefaultDir);
        assertTrue(listed("got.zip"));
        assertTrue(listed("game.apk"));
        click(panel("left"), R.id.btnHome);
        assertTrue(listed("Music"));
        click(panel("left"), R.id.btnMusic);
        assertTrue(panel("left").getView().findViewById(R.id.btnMusic).isSelected());
    }

    @Test
    public void openingAFileAsksTheSystem() {
        start();
        // Row 1 is doc.pdf. Opening it starts an ACTION_VIEW intent whose data path is the file's
        // absolute path.
        tap(row("left", 1), R.id.lyFileItem);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(new File(music, "doc.pdf").getAbsolutePath(), view.getData().getPath());
    }

    /**
     * song.mp3 and album are picked, and after finishing and restarting the right panel still has
     * both, so picks outlive the activity. Removing right row 0 leaves the other pick first in
     * ConfigData's list. Tapping that entry again in the left panel, at row 0 for album or row 2
     * for song.mp3, empties the list.
     */
    @Test
    public void pickedFilesAreKeptAcrossARestartAndRemoved() {
        start();
        tap(row("left", 2), R.id.lyEvent);
        tap(row("left", 0), R.id.lyEvent);
        assertEquals(2, rows("right"));
        main.finish();

        start();
        assertEquals(2, rows("right"));
        String kept = text(row("right", 1), R.id.tvName);
        tap(row("right", 0), R.id.lyEvent);
        assertEquals(1, rows("right"));
        assertEquals(kept, ConfigData.getRecentSharedFileList().get(0).name);
        // Picking a picked file again removes it too.
        tap(row("left", kept.equals("album") ? 0 : 2), R.id.lyEvent);
        assertEquals(0, ConfigData.getRecentSharedFileList().size());
    }

    /**
     * ibtnDel clears both the right panel and the stored list of recent picks.
     */
    @Test
    public void deleteButtonRemovesFilesPickedOnThisScreen() {
        start();
        tap(row("left", 1), R.id.lyEvent);
        assertEquals(1, rows("right"));
        click(fragment("main"), R.id.ibtnDel);
        assertEquals(0, rows("right"));
        assertEquals(0, ConfigData.getRecentSharedFileList().size());
    }

    /**
     * In name order, empty sits at row 2, between doc.pdf and song.mp3. It holds only a subfolder,
     * so picking it shows select_file_plz1 and adds nothing.
     */
    @Test
    public void aFolderWithoutFilesCannotBePicked() {
        new File(music, "empty/inner").mkdirs();
        start();
        tap(row("left", 2), R.id.lyEvent);
        assertEquals(main.getString(R.string.select_file_plz1), toast());
        assertEquals(0, rows("right"));
    }
}
