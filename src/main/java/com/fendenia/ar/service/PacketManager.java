/*
 * Manages one packet's files and its content database on device storage. File paths are built from
 * the packet's id, uid and data version, and getPacketDir creates the packet folder on demand.
 * isDownloaded needs all three packet files. The DB file is opened lazily through ensureDbOpen
 * with ORMLite, and the list of contents is cached after the first successful read. extractPacket
 * unzips an archive bundled in the app assets into the packet folder, when one exists for this
 * packet.
 */
package com.fendenia.ar.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fendenia.ar.app.FileStorage;
import com.fendenia.ar.app.ProjApp;
import com.fendenia.ar.io.AssetFiles;
import com.fendenia.ar.service.packet.Packet;
import com.fendenia.ar.service.packet.PacketContent;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PacketManager {
    private Packet packet;
    /**
     * Cached folder for content media; rebuilt if it has been deleted.
     */
    private transient File contentDir;
    private Context context;
    /**
     * Created by ensureDbOpen on first use and reused while it stays open.
     */
    private PacketContentDbHelper dbHelper;
    /**
     * Null until the first successful query; after that it is never refreshed.
     */
    private List<PacketContent> contents;

    public PacketManager(Context context, Packet packet) {
        this.context = context;
        this.packet = packet;
    }

    public Packet getPacket() {
        return packet;
    }

    public boolean isDownloaded() {
        // True only when the XML, DAT and DB files for the current data version all exist.
        return getContentFile(PacketFileType.XML).exists()
                && getContentFile(PacketFileType.DAT).exists()
                && getContentFile(PacketFileType.DB).exists();
    }


    public int getContentCount() {
        return getContents().size();
    }

    public File getPacketDir() {
        // Example: packet id 12 maps to <packets storage dir>/12. The folder is created on first
        // use.
        File file = new File(FileStorage.getStorageDir(context, "packets") + File.separator + packet.getId());
        if (file != null && !file.exists())
            file.mkdirs();
        return file;
    }

    public File getContentFile(PacketFileType type) {
        // Example: uid "u1", id 12 and data version 3 with type DB give <packet
        // dir>/FPD_u1_12_3.db. A new data version changes every name, so files for an older
        // version no longer count as downloaded.
        String path = getPacketDir().getAbsoluteFile()
                + File.separator
                + "FPD"             // a prefix
                + "_" + packet.getPacketUid()          // packet uid
                + "_" + packet.getId()          // packet id
                + "_" + packet.getDataVersion()         // data version
                + "." + type.getExtension();                 // file extension
        return new File(path);
    }

    /**
     * Synchronized so that concurrent callers do not each build a helper. It returns whether the
     * database could be opened.
     */
    private synchronized boolean ensureDbOpen() {
        if (isDbOpen()) {
            return true;
        }

        File packetDb = getContentFile(PacketFileType.DB);
        // Built on the packet's DB file path with the application context from ProjApp, not the
        // context held by this manager.
        dbHelper = new PacketContentDbHelper(ProjApp.getContext(), packetDb.getAbsolutePath());
        return isDbOpen();
    }

    private synchronized boolean isDbOpen() {
        return dbHelper != null && dbHelper.isOpen();
    }

    public PacketContent findContentByTargetName(String targetName) {
        // Returns null when the database cannot be opened, no row has this target_name, or the
        // query throws.
        if (!ensureDbOpen()) {
            return null;
        }

        try {
            return dbHelper.getDao(PacketContent.class)
                    .queryBuilder()
                    .where()
                    .eq("target_name", targetName)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public PacketContent getContentAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list, including on the empty
        // list that getContents returns when the database fails.
        return getContents().get(index);
    }

    public List<PacketContent> getContents() {
        // A failed query leaves contents null, so the next call tries again; every failure returns
        // an immutable empty list.
        if (contents == null && ensureDbOpen()) {
            try {
                contents = dbHelper.getDao(PacketContent.class)
                        .queryForAll();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return contents != null ? contents : Collections.<PacketContent>emptyList();
    }

    private static class PacketContentDbHelper extends OrmLiteSqliteOpenHelper {
        public PacketContentDbHelper(Context context, String filePath) {
            super(context, filePath, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db, ConnectionSource source) {
            try {
                Log.i("PacketContentDBHelper", "onCreate");
                // Runs only when SQLite creates a new file, so a packet database without the table
                // gets an empty content table.
                TableUtils.createTableIfNotExists(source, PacketContent.class);
            } catch (SQLException e) {
                Log.e("PacketContentDBHelper", "Can't create database", e);
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVer, int newVer) {
        }
    }

    public static enum PacketFileType {
        XML("xml"),
        DAT("dat"),
        DB("db");
        private String extension;

        PacketFileType(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }
    }

    private File getContentDir() {
        // Rooted at the storage dir for a null type, which differs from getPacketDir's "packets"
        // root; example: id 12 gives <storage dir>/12.
        if (contentDir == null || !contentDir.exists()) {
            contentDir = new File(FileStorage.getStorageDir(context, null).getAbsolutePath()
                    + File.separator
                    + packet.getId());
            if (!contentDir.exists()) {
                contentDir.mkdirs();
            }
        }
        return contentDir;
    }

    public File getContentFile(PacketContent content) {
        // Example: video "intro" with extension "mp4" gives <content dir>/intro.mp4.
        String path = getContentDir()
                + File.separator
                + content.getVideo()
                + "." + content.getExtension();
        return new File(path);
    }

    public String getContentPath(PacketContent c) {
        // A relative path; example: id 12 and video "intro.mp4" give data/12/intro.mp4.
        return "data" + File.separator + packet.getId() + File.separator + c.getVideo() + "." + c.getExtension();
    }

    private String getAssetUrl() {
        String path = "data/packages" + File.separator + packet.getId() + ".zip";
        try {
            String[] assets = ProjApp.getContext().getAssets().list("data/packages");
            List<String> list = Arrays.asList(assets);
            if (list.contains(packet.getId() + ".zip")) {
                return "file:///android_asset/" + path;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    public boolean extractPacket(Context context) throws IOException {
        // getAssetUrl runs twice, listing the assets once for the check and once for the unzip.
        // The method returns false when no bundled archive exists, and an IOException from unzip
        // propagates to the caller.
        if (StringUtils.isNotEmpty(getAssetUrl())) {
            AssetFiles.unzip(context, getAssetUrl(), getPacketDir().getAbsolutePath());
            return true;
        }
        return false;
    }

}
