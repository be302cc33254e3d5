/*
 * Holds the editable state of one document for a form: identity, lock and approval flags, files,
 * metadata, user and role rights per action, versions and text, with Bean Validation rules on the
 * entered fields.
 */
package bps.module.dms.dto;

import bps.module.admin.model.BPSFile;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter

public class DocumentForm {
    private long id;

    private boolean lock = false;

    private Boolean approvalRequired = true;

    private List<BPSFile> files;

    @NotNull
    @Size(min = 1)
    private String name;

    @NotNull
    @Size(min = 1)
    private String number;

    @NotNull
    private long version;

    @NotNull
    private String author;

    private long folderId;

    private LocalDate validityDate;

    /**
     * These lists start empty, so under the size rules a form fails validation until at least one
     * viewer, editor and responsible manager is added.
     */
    @Size(min = 1)
    private List<DocumentUserRightDto> viewUsersList = new ArrayList<>();

    @Size(min = 1)
    private List<DocumentUserRightDto> editUsersList = new ArrayList<>();

    @Size(min = 1)
    private List<DocumentUserRightDto> responsibleManagersUsers = new ArrayList<>();

    private List<DocumentUserRightDto> approveUsersList = new ArrayList<>();

    private List<DocumentRoleRightDto> viewRolesList = new ArrayList<>();

    private List<DocumentRoleRightDto> editRolesList = new ArrayList<>();

    private List<DocumentRoleRightDto> approveRolesList = new ArrayList<>();

    private MasterDataDto category;
    private MasterDataDto classification;

    private String status;

    private int step;

    private List<MasterDataDto> tags = new ArrayList<>();

    private LocalDate approvalDate;

    private String approver;

    private Long documentVersionId;

    private List<VersionDto> versions = new ArrayList<>();

    private String text;

    private Boolean isWiki;

    /**
     * Returns true only while id keeps its primitive default of 0, so a freshly built form counts
     * as new and any assigned id as existing.
     */
    public boolean isNew() {
        return this.getId() == 0;
    }
}
