/*
 * Folder tree node serialized with the JSON names key, title, children and folder, whose children
 * stay sorted by name.
 */
package bps.module.dms.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.SortedSet;
import java.util.TreeSet;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class FolderDto implements Comparable<FolderDto> {

    @JsonProperty("key")
    private long id;

    @JsonProperty("title")
    private String name;

    @JsonProperty("children")
    private SortedSet<FolderDto> subFolders = new TreeSet<>();

    @JsonProperty("folder")
    private boolean folder = true;

    /**
     * Orders by name alone, so the TreeSet keeps only one of two subfolders with equal names, and
     * a null name throws NullPointerException.
     */
    @Override
    public int compareTo(FolderDto o) {
        return name.compareTo(o.name);
    }
}
