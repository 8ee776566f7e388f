/*
 * Static file helpers for the game's save folder and for GPU driver packages. getSaveFolder
 * resolves the save folder under the external files dir's data/content, and findSaveFile,
 * installDefaultSave, restoreOriginalSave and importSave all work on that folder and on the
 * sibling "<folder>.name" file, which holds a UTF-16LE display name. installDefaultSave and
 * restoreOriginalSave share a "save100.active" marker and a "save100-original" copy, so the
 * original is captured only on the first install and put back only while the marker exists.
 * importSave reads its whole input into memory, unwraps a zip or StfsPackage into named byte
 * arrays, backs up the current folder with backupSave, empties it and writes the new files.
 * installDriver unpacks a driver zip into a temporary folder, validates it with readDriverMeta and
 * renames it into gpu_drivers.
 */
package app.overlay;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Helpers que tocam em arquivos: cópias recursivas, backup do save, troca pelo save
 * padrão, import de um save avulso, de um pacote Xbox 360 ou de um .zip, instalação
 * de driver. Não sabem nada de tela. */
public abstract class SaveFiles {
    /** Copia a pasta do save (e o .name ao lado dela) pra save-backups/<data-hora>/. */
    public static void backupSave(Context context, File saveFolder) throws IOException {
        // Returns without doing anything when the folder is missing or is a plain file.
        if (!saveFolder.isDirectory()) {
            return;
        }
        // Locale.ROOT keeps the digits ASCII whatever the device locale; the stamp has one-second
        // resolution, so two backups in the same second share one folder.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.ROOT).format(new Date());
        File backupDir = new File(new File(context.getExternalFilesDir(null), "save-backups"), stamp);
        // The layout is save-backups/<stamp>/<folder name>/..., with the .name file next to it as
        // save-backups/<stamp>/<folder name>.name.
        copyTree(saveFolder, new File(backupDir, saveFolder.getName()));
        File nameFile = new File(saveFolder.getParentFile(), saveFolder.getName() + ".name");
        if (nameFile.isFile()) {
            copyFile(nameFile, new File(backupDir, nameFile.getName()));
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        // Creates the target's parent directories first; FileOutputStream truncates an existing
        // target.
        target.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[65536];
            while (true) {
                // read returns -1 at end of stream, which ends the 64 KiB chunk loop.
                int n = in.read(buf);
                if (n <= 0) {
                    break;
                }
                out.write(buf, 0, n);
            }
        }
    }

    public static void copyTree(File source, File target) throws IOException {
        // A directory is mirrored recursively and a file is copied as a single file; if listFiles
        // returns null (unreadable), an empty target directory is left.
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyTree(child, new File(target, child.getName()));
                }
            }
        } else {
            copyFile(source, target);
        }
    }

    /** O STORM3FB.S da pasta do save; senão o primeiro arquivo que houver. */
    public static File findSaveFile(Context context) {
        // listFiles returns null when the folder does not exist, and the method then returns null.
        File[] files = getSaveFolder(context).listFiles();
        if (files == null) {
            return null;
        }
        // Two passes: the case-insensitive exact name wins wherever it sits in the listing;
        // otherwise the first regular file in listFiles order is returned, and that order is not
        // specified.
        for (File f : files) {
            if (f.isFile() && f.getName().equalsIgnoreCase("STORM3FB.S")) {
                return f;
            }
        }
        for (File f : files) {
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    public static void deleteTree(File file) {
        // Children are deleted depth-first before the node itself, because File.delete fails on a
        // non-empty directory; failed deletions are ignored. For a plain file, listFiles returns
        // null and only the delete runs.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    public static void removeTree(File file) {
        // Same depth-first deletion as deleteTree; the save routines use this one.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeTree(child);
            }
        }
        file.delete();
    }

    /** Desfaz a troca pelo save padrão: volta o conteúdo guardado em save100-original. */
    public static void restoreOriginalSave(Context context) throws IOException {
        // Does nothing unless installDefaultSave's marker exists, so the current save is left
        // untouched otherwise.
        if (!new File(context.getExternalFilesDir(null), "save100.active").isFile()) {
            return;
        }
        File saveFolder = getSaveFolder(context);
        File originalDir = new File(context.getExternalFilesDir(null), "save100-original");
        // Removes the folder's contents but keeps the folder itself.
        File[] current = saveFolder.listFiles();
        if (current != null) {
            for (File f : current) {
                removeTree(f);
            }
        }
        // When the original was recorded as "none" (empty or missing folder), there is no package
        // directory, so the folder stays empty and only the marker is removed.
        File packageDir = new File(originalDir, "package");
        if (packageDir.isDirectory()) {
            File[] saved = packageDir.listFiles();
            if (saved != null) {
                for (File f : saved) {
                    copyTree(f, new File(saveFolder, f.getName()));
                }
            }
            // The saved .name is restored only together with the package; otherwise the current
            // .name file is left as it is.
            File savedName = new File(originalDir, "name");
            if (savedName.isFile()) {
                copyFile(savedName, new File(saveFolder.getParentFile(), saveFolder.getName() + ".name"));
            }
        }
        // The marker is deleted last, so if a copy above throws, the marker remains and a later
        // call tries the restore again.
        new File(context.getExternalFilesDir(null), "save100.active").delete();
    }

    /** Troca o save pelo STORM3FB.S dos assets, guardando antes o original (uma vez só). */
    public static void installDefaultSave(Context context) throws IOException {
        File saveFolder = getSaveFolder(context);
        // The original is captured only while the marker is absent, so repeated installs keep the
        // first original instead of overwriting it with the default save.
        if (!new File(context.getExternalFilesDir(null), "save100.active").isFile()) {
            File originalDir = new File(context.getExternalFilesDir(null), "save100-original");
            // Clears the previous capture so stale files from an earlier cycle do not mix with the
            // new one.
            removeTree(originalDir);
            originalDir.mkdirs();
            // A non-empty folder is backed up and copied into save100-original/package; an empty
            // or missing one is recorded by the "none" flag file.
            if (saveFolder.isDirectory() && saveFolder.listFiles() != null && saveFolder.listFiles().length > 0) {
                backupSave(context, saveFolder);
                copyTree(saveFolder, new File(originalDir, "package"));
                File nameFile = new File(saveFolder.getParentFile(), saveFolder.getName() + ".name");
                if (nameFile.isFile()) {
                    copyFile(nameFile, new File(originalDir, "name"));
                }
            } else {
                new File(originalDir, "none").createNewFile();
            }
        }
        byte[] data;
        // The asset is read fully before the folder is emptied, so a missing asset throws without
        // touching the current save.
        try (InputStream in = context.getAssets().open("save100/STORM3FB.S")) {
            data = readAllBytes(in);
        }
        if (!saveFolder.isDirectory() && !saveFolder.mkdirs()) {
            throw new IOException("could not create " + saveFolder);
        }
        File[] oldFiles = saveFolder.listFiles();
        if (oldFiles != null) {
            for (File f : oldFiles) {
                removeTree(f);
            }
        }
        try (OutputStream out = new FileOutputStream(new File(saveFolder, "STORM3FB.S"))) {
            out.write(data);
        }
        // An existing .name file is kept; a fixed default name in UTF-16LE is written only when
        // none exists.
        File nameFile = new File(saveFolder.getParentFile(), saveFolder.getName() + ".name");
        if (!nameFile.isFile()) {
            try (OutputStream out = new FileOutputStream(nameFile)) {
                out.write("Naruto Storm 3 FB".getBytes(StandardCharsets.UTF_16LE));
            }
        }
        // Creating the marker is the last step; restoreOriginalSave keys on it.
        new File(context.getExternalFilesDir(null), "save100.active").createNewFile();
    }

    /** Importa um save (arquivo avulso, pacote Xbox 360 ou .zip com um deles) pra pasta
     * do save, com backup antes. key: rótulo do que foi importado; value: avisos. */
    public static KeyValuePair importSave(Context context, Uri uri) throws IOException {
        byte[] data;
        // The whole input is held in memory, limited by readAllBytes.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // ContentResolver.openInputStream can return null, so that case is turned into an
            // IOException.
            if (in == null) throw new IOException("could not open the file");
            data = readAllBytes(in);
        }
        // key receives the label of what was imported; value collects warnings joined by newlines
        // and starts empty so the later += never prepends "null".
        KeyValuePair warningAndLabel = new KeyValuePair();
        warningAndLabel.value = "";
        ArrayList<NamedBytes> toInstall = new ArrayList<>();
        // Stays null for plain files and for zips without an STFS package, which decides below
        // whether the .name file is rewritten.
        String packageName = null;
        // Um .zip: acha o arquivo de save dentro dele (STORM3FB.S ou o primeiro pacote
        // Xbox 360 válido).
        if (data.length >= 4 && data[0] == 'P' && data[1] == 'K'
                && data[2] == 3 && data[3] == 4) {
            // A leading 'P','K',3,4 is the zip local file header signature; one entry of the
            // archive is chosen as the save.
            String pickedName = null;
            byte[] pickedData = null;
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    // Backslashes are normalized so the base name is cut correctly in archives
                    // that use them as separators.
                    String name = entry.getName().replace('\\', '/');
                    String base = name.substring(name.lastIndexOf('/') + 1);
                    // metadado do próprio formato, não o save
                    if (name.contains("Headers/") || base.endsWith(".header")
                            || base.endsWith(".name")) continue;
                    // ZipInputStream reports end of stream at the end of the current entry, so
                    // only this entry is read, with the 64 MiB limit applied per entry.
                    byte[] entryData = readAllBytes(zip);
                    // Example: with entries [a.bin (valid package), STORM3FB.S], a.bin is picked
                    // first, then replaced by STORM3FB.S and the loop stops; with two valid
                    // packages and no STORM3FB.S, the first one is kept because pickedData is no
                    // longer null.
                    boolean sExact = base.equalsIgnoreCase("STORM3FB.S");
                    // preferência: resolve o STORM3FB.S direto, senão o primeiro pacote
                    // Xbox 360 válido
                    if (sExact || (pickedData == null && StfsPackage.isValidPackage(entryData))) {
                        pickedName = base;
                        pickedData = entryData;
                        if (sExact) break;
                    }
                }
            }
            if (pickedData == null) {
                throw new IOException("the .zip contains neither STORM3FB.S nor an Xbox 360 save package");
            }
            // The chosen bytes go through the same package or plain-file handling below; a zipped
            // plain STORM3FB.S keeps the zip label because key is already set.
            data = pickedData;
            warningAndLabel.key = "from the .zip (" + pickedName + ")";
        }
        // Pacote Xbox 360 (direto ou tirado do .zip): extrai cada arquivo dele pra
        // pasta do save
        if (StfsPackage.isValidPackage(data)) {
            StfsPackage stfs = new StfsPackage(data);
            // A different title ID only adds a warning; the import continues.
            if (stfs.titleId != 0x4E4D085CL) {
                warningAndLabel.value = String.format(Locale.ROOT,
                        "Warning: this package belongs to title %08X, not Storm 3 Full Burst (%08X).",
                        stfs.titleId, 0x4E4D085CL);
            }
            // cada entrada guarda o índice da pasta-pai; remonta o caminho completo
            // varrendo esses índices (no máximo 32 níveis):
            ArrayList<ArchiveEntry> resolved = new ArrayList<>();
            // Example: "save.dat" with parent 1 ("b"), whose parent is 0 ("a"), whose parent is
            // -1, resolves to "a/b/save.dat". A negative or out-of-range index ends the walk, and
            // guard caps it at 32 prefixes, so a parent cycle cannot loop forever.
            for (ArchiveEntry e : stfs.entries) {
                // Folder entries are skipped entirely.
                if (e.isFolder) continue;
                StringBuilder path = new StringBuilder(e.name);
                int parent = e.parentIndex;
                int guard = 0;
                while (parent >= 0 && parent < stfs.entries.size() && guard < 32) {
                    ArchiveEntry p = stfs.entries.get(parent);
                    path.insert(0, p.name + "/");
                    parent = p.parentIndex;
                    guard++;
                }
                // The copy keeps only the fields the extraction loop reads, with the full path as
                // its name.
                ArchiveEntry r = new ArchiveEntry();
                r.name = path.toString();
                r.isContiguous = e.isContiguous;
                r.size = e.size;
                r.startBlock = e.startBlock;
                resolved.add(r);
            }
            for (ArchiveEntry e : resolved) {
                String rel = e.name;
                int size = e.size;
                // limite de sanidade: mais que 64MB é pacote corrompido
                if (size < 0 || size > 0x4000000) {
                    throw new IOException("invalid size in package: " + e.name);
                }
                // The size is checked above before this allocation, so a corrupt size cannot
                // request a huge array.
                byte[] fileData = new byte[size];
                int offset = 0;
                int block = e.startBlock;
                // Copies in 4096-byte blocks; e.g. 10000 bytes take blocks of 4096, 4096 and 1808.
                // Contiguous entries step to the next block number; the others follow
                // getNextBlock.
                while (offset < size) {
                    long pos = stfs.blockAddress(block);
                    int n = Math.min(4096, size - offset);
                    stfs.checkBounds(pos, n);
                    System.arraycopy(stfs.data, (int) pos, fileData, offset, n);
                    offset += n;
                    // The next block is computed only while data remains, so the chain is never
                    // followed past the entry's last block.
                    if (offset < size) block = e.isContiguous ? block + 1 : stfs.getNextBlock(block);
                }
                toInstall.add(new NamedBytes(rel, fileData));
            }
            // A package with no file entries (for example, only folders) is rejected.
            if (toInstall.isEmpty()) throw new IOException("the Xbox 360 package is empty");
            packageName = stfs.displayName;
            // The quoted display name is left out when empty, and one entry reads "1 file" instead
            // of "files".
            warningAndLabel.key = "Xbox 360 package" + (packageName.isEmpty() ? "" : " \"" + packageName + "\"")
                    + ", " + toInstall.size() + (toInstall.size() == 1 ? " file" : " files");
        } else {
            // Only the plain-file path needs this check; an empty input is neither a zip nor a
            // valid package.
            if (data.length == 0) throw new IOException("the file is empty");
            // Arquivo avulso vira o STORM3FB.S na raiz (layout mínimo)
            toInstall.add(new NamedBytes("STORM3FB.S", data));
            if (warningAndLabel.key == null) {
                // Integer division rounds down: 1500 bytes shows as "1 KB", and anything under
                // 1024 bytes as "0 KB".
                warningAndLabel.key = "save file (" + data.length / 1024 + " KB)";
            }
        }
        // Only the first file to install is compared with the current save.
        File existing = findSaveFile(context);
        if (existing != null && existing.length() > 0) {
            long oldSize = existing.length();
            long newSize = toInstall.get(0).data.length;
            // Example: with a 100 KB current save, a warning is added if the new data is under 50
            // KB or over 200 KB; the import still goes ahead.
            if (newSize < oldSize / 2 || newSize > oldSize * 2) {
                warningAndLabel.value += (warningAndLabel.value.isEmpty() ? "" : "\n")
                        + "Warning: the size (" + newSize / 1024
                        + " KB) differs greatly from the current save ("
                        + oldSize / 1024 + " KB).";
            }
        }
        File targetFolder = getSaveFolder(context);
        // The backup is taken before the folder is emptied, so the previous save can be recovered
        // from save-backups.
        backupSave(context, targetFolder);
        // limpa a pasta do save antes de instalar o conteúdo novo
        if (!targetFolder.isDirectory() && !targetFolder.mkdirs()) {
            throw new IOException("could not create " + targetFolder);
        }
        File[] oldFiles = targetFolder.listFiles();
        // Everything in the folder is removed, including files that the new set does not replace.
        if (oldFiles != null) for (File f : oldFiles) removeTree(f);
        for (NamedBytes f : toInstall) {
            // sanitiza o caminho do pacote (nunca escapa da pasta)
            String name = f.name;
            StringBuilder safeRel = new StringBuilder();
            // Example: "..\\a/./b" becomes "a/b"; empty, "." and ".." segments are dropped, so the
            // path stays under the save folder.
            for (String seg : name.replace('\\', '/').split("/")) {
                if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) continue;
                if (safeRel.length() > 0) safeRel.append('/');
                safeRel.append(seg);
            }
            // A name that reduces to nothing falls back to STORM3FB.S.
            if (safeRel.length() == 0) safeRel.append("STORM3FB.S");
            File out = new File(targetFolder, safeRel.toString());
            File parentDir = out.getParentFile();
            if (parentDir != null) parentDir.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                fos.write(f.data);
            }
        }
        // grava o nome exibido no arquivo .name ao lado da pasta do save
        File nameFile = new File(targetFolder.getParentFile(), targetFolder.getName() + ".name");
        // A non-empty package display name always overwrites .name; otherwise the default name is
        // written only when no .name file exists.
        if (!nameFile.isFile() || (packageName != null && !packageName.isEmpty())) {
            if (packageName == null || packageName.isEmpty()) packageName = "Naruto Storm 3 FB";
            try (FileOutputStream fos = new FileOutputStream(nameFile)) {
                fos.write(packageName.getBytes(StandardCharsets.UTF_16LE));
            }
        }
        return warningAndLabel;
    }

    /** Instala um pacote de driver (.zip no formato AdrenoTools: .so + meta.json).
     * O zip é achatado em gpu_drivers/<nome>/. Valida o meta.json. */
    public static GpuDriver installDriver(Context context, InputStream zipStream) throws IOException {
        // Extraction goes into a ".import" folder that is cleared first, so leftovers from a
        // failed import do not mix in.
        File tmp = new File(getDriversDir(context), ".import");
        deleteTree(tmp);
        if (!tmp.mkdirs()) throw new IOException("could not create the driver folder");
        try (ZipInputStream zis = new ZipInputStream(zipStream)) {
            ZipEntry e;
            byte[] buf = new byte[64 * 1024];
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                // Flattening: "lib/arm64/x.so" becomes "x.so"; entries with the same base name in
                // different folders overwrite each other, and the later one wins.
                String name = new File(e.getName()).getName(); // achata: sem pastas
                // Names starting with a dot are skipped, as are empty names.
                if (name.isEmpty() || name.startsWith(".")) continue;
                try (FileOutputStream fos = new FileOutputStream(new File(tmp, name))) {
                    int n;
                    while ((n = zis.read(buf)) > 0) fos.write(buf, 0, n);
                }
            }
        }
        // The zip is validated after extraction; if readDriverMeta rejects it, the temporary
        // folder is removed before the exception is thrown.
        GpuDriver meta = readDriverMeta(tmp);
        if (meta == null) {
            deleteTree(tmp);
            throw new IOException("the .zip is not an AdrenoTools driver (meta.json or the .so is missing)");
        }
        // Example: title "My Driver" and version "v1.2" give "My_Driver-v1.2"; each run of other
        // characters becomes one underscore.
        String folder = (meta.title() + (meta.driverVersion.isEmpty() ? "" : "-" + meta.driverVersion))
                .replaceAll("[^A-Za-z0-9._-]+", "_");
        // An empty name or one starting with a dot is replaced by a timestamp name, so the folder
        // is not hidden and cannot be ".import".
        if (folder.isEmpty() || folder.startsWith(".")) folder = "driver_" + System.currentTimeMillis();
        File dest = new File(getDriversDir(context), folder);
        // An installed driver with the same folder name is replaced.
        deleteTree(dest);
        if (!tmp.renameTo(dest)) {
            deleteTree(tmp);
            throw new IOException("could not install the driver");
        }
        // Reading the metadata again makes the returned folderName the final folder name rather
        // than ".import".
        return readDriverMeta(dest);
    }

    /** data/content/<pasta do save>; aceita a pasta em qualquer caixa, senão usa o nome em minúsculas. */
    public static File getSaveFolder(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        File contentDir = new File(new File(externalFilesDir, "data"), "content");
        File[] files = contentDir.listFiles();
        if (files != null) {
            for (File f : files) {
                // An existing folder is reused whatever its case; otherwise the lowercase path is
                // returned even if it does not exist yet.
                if (f.isDirectory() && f.getName().equalsIgnoreCase("STORM3FB.S")) {
                    return f;
                }
            }
        }
        return new File(contentDir, "STORM3FB.S".toLowerCase(Locale.ROOT));
    }

    /** Lê o meta.json da pasta do driver; null se faltar, for inválido ou a biblioteca não existir. */
    public static GpuDriver readDriverMeta(File folder) {
        // Any exception (a missing file, I/O or JSON errors) becomes null, and callers treat null
        // as "not a driver".
        try {
            File metaFile = new File(folder, "meta.json");
            String json;
            try (InputStream in = new FileInputStream(metaFile)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                while (true) {
                    int n = in.read(buf);
                    if (n <= 0) {
                        break;
                    }
                    buffer.write(buf, 0, n);
                }
                json = buffer.toString(StandardCharsets.UTF_8.name());
            }
            JSONObject object = new JSONObject(json);
            String libraryName = object.optString("libraryName", "");
            // The driver is accepted only if libraryName is set and names an existing file in the
            // same folder.
            if (!libraryName.isEmpty() && new File(folder, libraryName).isFile()) {
                String folderName = folder.getName();
                // The display name falls back to the folder name when meta.json has no "name".
                String name = object.optString("name", folder.getName());
                String description = object.optString("description", "");
                String driverVersion = object.optString("driverVersion", "");
                return new GpuDriver(folderName, name, description, driverVersion, libraryName);
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Lê o stream inteiro; falha acima de 64MB. */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        do {
            int n = in.read(buf);
            if (n <= 0) {
                return out.toByteArray();
            }
            out.write(buf, 0, n);
        } while (out.size() <= 67108864);
        throw new IOException("file too large for a save");
    }

    public static File getDriversDir(Context context) {
        return new File(context.getFilesDir(), "gpu_drivers");
    }

    public static boolean isQualcommDevice() {
        String socManufacturer;
        // Build.SOC_MANUFACTURER exists only from API 31 (S); older devices rely only on
        // Build.HARDWARE containing "qcom".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            socManufacturer = Build.SOC_MANUFACTURER;
        } else {
            socManufacturer = "";
        }
        String hardware = Build.HARDWARE;
        String hardwareLower = hardware != null ? hardware.toLowerCase() : "";
        return "QTI".equalsIgnoreCase(socManufacturer) || "Qualcomm".equalsIgnoreCase(socManufacturer)
                || hardwareLower.contains("qcom");
    }

}
