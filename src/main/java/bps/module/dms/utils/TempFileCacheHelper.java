package bps.module.dms.utils;

import bps.module.admin.model.BPSFile;
import bps.module.admin.model.BPSFileContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Keeps file metadata in a map and file bytes in a temp file on disk. get returns a fresh copy
 * each time, with the bytes reread from disk.
 */
public class TempFileCacheHelper implements TempFileCache {

    private static class TempFileHolder {
        BPSFile file;
        String tempFileName;

        public BPSFile getFile() {
            return file;
        }

        public void setFile(BPSFile file) {
            this.file = file;
        }

        public String getTempFileName() {
            return tempFileName;
        }

        public void setTempFileName(String tempFileName) {
            this.tempFileName = tempFileName;
        }
    }

    private final Map<String, TempFileHolder> tempFiles;

    public TempFileCacheHelper() {
        tempFiles = new HashMap<String, TempFileHolder>();
    }

    public TempFileCacheHelper(HttpServletRequest request) {
        // The map is stored in the session attribute "tempFiles", so every helper built for the
        // same session shares the same entries.
        Map<String, TempFileHolder> temp = (Map<String, TempFileHolder>) request.getSession().getAttribute("tempFiles");
        if (temp == null) {
            tempFiles = new HashMap<String, TempFileHolder>();
            request.getSession().setAttribute("tempFiles", tempFiles);
        } else {
            tempFiles = temp;
        }
    }

    /**
     * Returns null on any failure.
     */
    private byte[] readFile(String fileName) {
        byte[] result = null;
        try {
            File f = new File(fileName);
            FileInputStream fis = new FileInputStream(fileName);
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) f.length());
            byte[] buffer = new byte[0xffff];
            int cnt = 0;
            while ((cnt = fis.read(buffer)) > 0) {
                baos.write(buffer, 0, cnt);
            }
            fis.close();
            result = baos.toByteArray();
        } catch (Exception ex) {
        }
        return result;
    }

    private String writeFile(BPSFile file) {
        try {
            // A new file is created in the default temp directory. Returns null on failure, and
            // the entry is still stored, so get then yields content with null bytes.
            File f = File.createTempFile("ADM", "__");
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(file.getContent().getBytes());
            fos.close();
            return f.getAbsolutePath();
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public BPSFile get(String guid) {
        if (guid == null) {
            return null;
        }
        TempFileHolder tfh;
        // Locks on the map itself, because requests of one session share it.
        synchronized (tempFiles) {
            tfh = tempFiles.get(guid);
        }
        if (tfh == null) {
            return null;
        } else {
            BPSFile t = tfh.getFile();
            // The copy keeps callers from changing the cached metadata.
            BPSFile result = new BPSFile();
            result.setGuid(t.getGuid());
            result.setDescription(t.getDescription());
            result.setMimeType(t.getMimeType());
            result.setName(t.getName());
            result.setExternal(t.getExternal());
            result.setLastModification(t.getLastModification());
            result.setSize(t.getSize());
            BPSFileContent content = new BPSFileContent();
            content.setBytes(readFile(tfh.getTempFileName()));
            result.setContent(content);
            return result;
        }
    }

    @Override
    public String add(BPSFile file) {
        // Guids differ only by millisecond. A second add in the same millisecond replaces the
        // first entry.
        String guid = "__@@tmp" + System.currentTimeMillis();
        BPSFile f = new BPSFile();
        f.setGuid(guid);
        f.setDescription(file.getDescription());
        f.setMimeType(file.getMimeType());
        f.setName(file.getName());
        f.setExternal(file.getExternal());
        f.setLastModification(file.getLastModification());
        f.setSize(file.getSize());

        String tempFileName = writeFile(file);
        TempFileHolder t = new TempFileHolder();
        t.setFile(f);
        t.setTempFileName(tempFileName);
        synchronized (tempFiles) {
            tempFiles.remove(guid);
            tempFiles.put(guid, t);
        }
        return guid;
    }

    @Override
    public Set<String> all() {
        // Returns the map's live key view, which reflects later adds.
        return tempFiles.keySet();
    }

    @Override
    public int size() {
        return tempFiles.size();
    }
}
