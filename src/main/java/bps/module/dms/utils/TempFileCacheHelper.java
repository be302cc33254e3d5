package bps.module.dms.utils;

import bps.module.admin.model.BPSFile;
import bps.module.admin.model.BPSFileContent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.springframework.web.util.WebUtils;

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

    /** The files of one session; their temp files are deleted when the session ends. */
    private static class SessionTempFiles extends HashMap<String, TempFileHolder> implements HttpSessionBindingListener {
        @Override
        public void valueBound(HttpSessionBindingEvent event) {
        }

        @Override
        public synchronized void valueUnbound(HttpSessionBindingEvent event) {
            values().stream().filter(t -> t.getTempFileName() != null).forEach(t -> new File(t.getTempFileName()).delete());
            clear();
        }
    }

    private final Map<String, TempFileHolder> tempFiles;

    public TempFileCacheHelper() {
        tempFiles = new HashMap<String, TempFileHolder>();
    }

    public TempFileCacheHelper(HttpServletRequest request) {
        // The map is stored in the session attribute "tempFiles", so every helper built for the
        // same session shares the same entries. The session mutex lets only one request create it.
        HttpSession session = request.getSession();
        synchronized (WebUtils.getSessionMutex(session)) {
            Map<String, TempFileHolder> temp = (Map<String, TempFileHolder>) session.getAttribute("tempFiles");
            if (temp == null) {
                tempFiles = new SessionTempFiles();
                session.setAttribute("tempFiles", tempFiles);
            } else {
                tempFiles = temp;
            }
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
            // the entry is still stored, so get then finds no file.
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
            byte[] bytes = readFile(tfh.getTempFileName());
            // A temp file that can't be read counts as missing.
            if (bytes == null) {
                return null;
            }
            BPSFileContent content = new BPSFileContent();
            content.setBytes(bytes);
            result.setContent(content);
            return result;
        }
    }

    @Override
    public String add(BPSFile file) {
        // A random guid, so files added in the same millisecond keep their own entries.
        String guid = "__@@tmp" + UUID.randomUUID();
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
        // A copy taken under the map's lock, so adds of other requests don't disturb its readers.
        synchronized (tempFiles) {
            return new HashSet<>(tempFiles.keySet());
        }
    }

    @Override
    public int size() {
        return tempFiles.size();
    }
}
