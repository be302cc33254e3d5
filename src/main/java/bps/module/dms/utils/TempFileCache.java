/*
 * Caches files: add returns a key that get later looks up.
 */
package bps.module.dms.utils;

import bps.module.admin.model.BPSFile;

import java.util.Set;

public interface TempFileCache {
    BPSFile get(String guid);

    String add(BPSFile file);

    Set<String> all();

    int size();

}
