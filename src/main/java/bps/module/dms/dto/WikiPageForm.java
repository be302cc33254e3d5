/*
 * Carries a wiki page's id, its required text and attached files, with Lombok generating the
 * accessors.
 */
package bps.module.dms.dto;

import bps.module.admin.model.BPSFile;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class WikiPageForm {

    private Long id;

    @NotNull
    private String text;
    private List<BPSFile> files;
}
