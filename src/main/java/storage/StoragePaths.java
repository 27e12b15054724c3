/*
 * Every folder is a static File fixed when the class first loads, derived from ROOT, the external
 * storage root read once at that moment. All the folders hang off rootFolder. The current media
 * folders have names starting with a dot and the old ones do not, while the status pair is the
 * other way round. basePath checks on each call whether a messenger's Android/media folder exists,
 * so callers build paths that work on both storage layouts.
 */
package storage;

import android.os.Environment;

import java.io.File;

/**
 * The app's folders under the external storage root, and the parts of the watched messenger
 * paths that differ between legacy storage and Android/media.
 */
public class StoragePaths {

    /**
     * Read once, so a later change to the reported storage directory does not move these folders;
     * tests therefore point the environment at rootFolder's parent.
     */
    private static final String ROOT = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static File rootFolder = new File(ROOT, "WhatsDelete");
    public static File imagesFolder = new File(rootFolder, ".WhatsDelete Images");
    public static File videosFolder = new File(rootFolder, ".WhatsDelete Video");
    public static File documentsFolder = new File(rootFolder, ".WhatsDelete Documents");
    public static File audioFolder = new File(rootFolder, ".WhatsDelete Audio");
    public static File voiceNotesFolder = new File(rootFolder, ".WhatsDelete Voice Notes");
    public static File statusFolder = new File(rootFolder, "Status");
    public static File dataFolder = new File(rootFolder, ".Data");
    // Avatars (<title>.png) and pictures taken from notifications (NotiSbnImages<millis>.png).
    public static File imageDir = new File(rootFolder, ".cache");
    /**
     * Same File object as rootFolder, so media goes directly into the app's root folder.
     */
    public static File mediaDir = rootFolder;

    // Folders of earlier versions; AppUtils.moveOldFolders moves their files into the folders above.
    public static File oldImagesFolder = new File(rootFolder, "WhatsDelete Images");
    public static File oldVideosFolder = new File(rootFolder, "WhatsDelete Video");
    public static File oldDocumentsFolder = new File(rootFolder, "WhatsDelete Documents");
    public static File oldAudioFolder = new File(rootFolder, "WhatsDelete Audio");
    public static File oldVoiceNotesFolder = new File(rootFolder, "WhatsDelete Voice Notes");
    public static File oldStatusFolder = new File(rootFolder, ".Status");

    /** The part of the messenger's paths before "/WhatsApp/Media". */
    public static String getWhatsAppBasePath() {
        return basePath("com.whatsapp");
    }

    /** The part of the business messenger's paths before "/WhatsApp Business/Media". */
    public static String getBusinessBasePath() {
        return basePath("com.whatsapp.w4b");
    }

    private static String basePath(String pkg) {
        String scoped = "/Android/media/" + pkg;
        // Example: with <root>/Android/media/<pkg> present, this returns "/Android/media/<pkg>",
        // and UFile's source becomes <root>/Android/media/<pkg>/WhatsApp/Media/.Statuses. Without
        // that folder, "" gives <root>/WhatsApp/Media/.Statuses.
        return new File(ROOT + scoped).isDirectory() ? scoped : "";
    }
}
