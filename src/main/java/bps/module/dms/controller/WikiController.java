/*
 * Drives the wiki view of the document store. It lists the documents of one folder through a
 * DocumentFilterDto kept in the session under FILTER_NAME, and it saves or deletes named filters.
 * Document and folder actions are forwarded to DocumentController and FolderController with
 * callback "wiki", so those controllers can return here. filter() seeds the session filter and
 * each handler reuses it, while SessionStatus.setComplete() drops it so the next request starts
 * with a fresh one. Access rules call the accessService bean inside @PreAuthorize before any
 * handler runs.
 */
package bps.module.dms.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.core.util.MessageUtils;
import bps.module.admin.model.User;
import bps.module.dms.component.editor.MasterDataEditor;
import bps.module.dms.dto.DocumentFilterDto;
import bps.module.dms.dto.FolderDto;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.document.DocumentChangelog;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.folder.Folder;
import bps.module.dms.service.document.IAccessService;
import bps.module.dms.service.document.IChangelogService;
import bps.module.dms.service.document.IDocumentService;
import bps.module.dms.service.folder.IDocumentFilterService;
import bps.module.dms.service.folder.IFolderService;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import javax.websocket.server.PathParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/dms/wiki")
@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')")
@SessionAttributes(value = { WikiController.FILTER_NAME })
public class WikiController {
    
    // Passed as the callback in every forward and used to build the reset redirect to /dms/wiki.
    protected final static String ID = "wiki";
    private IFolderService        folderService;
    private IDocumentService      documentService;
    private IAccessService        accessService;
    private IDocumentFilterService   filterService;
    private IChangelogService     changelogService;
    
    @Autowired private CommonRepository repository;
    
    
    // A single key shared by @SessionAttributes, the @ModelAttribute parameters and
    // model.addAttribute, so replacing the model value also replaces the session copy.
    static final String FILTER_NAME = "document_filter";

	@InitBinder
	public void initEditors(WebDataBinder binder) {
		// Lets request values bound to MasterDataDto fields of the filter be converted by
		// MasterDataEditor.
		binder.registerCustomEditor(MasterDataDto.class, new MasterDataEditor());
	}

	@ModelAttribute(FILTER_NAME)
	public DocumentFilterDto filter() {
		return new DocumentFilterDto();
	}
	
    @Autowired
    public WikiController(
            IFolderService bpsFolderService,
            IDocumentService bpsDocumentService,
            IAccessService bpsAccessService,
            IDocumentFilterService documentFilterService,
            IChangelogService changelogServiceImpl) {
        this.folderService = bpsFolderService;
        this.documentService = bpsDocumentService;
        this.accessService = bpsAccessService;
        this.filterService = documentFilterService;
        this.changelogService = changelogServiceImpl;
    }
    
	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')")
	@RequestMapping(value = { "", "/" }, params = "save", method = RequestMethod.POST)
	public String saveFilter(@ModelAttribute(FILTER_NAME) DocumentFilterDto filter, Model model, @PathParam("folderId") Long folderId, User user, RedirectAttributes ra) {
		// A saved filter needs a title. A blank one flashes an error and redirects back, keeping
		// the folder and any selected filter id.
		if(filter.getCustomFilterTitle() == null || filter.getCustomFilterTitle().trim().isEmpty()){
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("dms.erros.document_filter_name_required"));
			if (folderId != null) {
				// With folderId 5 and filter id "7" this gives
				// redirect:/dms/wiki?folderId=5&filterId=7.
				return "redirect:/dms/wiki?folderId=" + folderId + (filter.getFilterData() != null ? "&filterId=" + filter.getFilterData().getId() : "");
			} else {
				return "redirect:/dms/wiki" + (filter.getFilterData() != null ? "?filterId=" + filter.getFilterData().getId() : "");

			}
		}
		// The filter data is created if missing, and its id is cleared so save gets the filter
		// without the previously selected id. The id is then set to the long that save returns.
		if(filter.getFilterData() == null) {
			filter.setFilterData(new MasterDataDto());
		}		
		filter.getFilterData().setTitle(filter.getCustomFilterTitle());
		filter.getFilterData().setId(null);
		filter.getFilterData().setId(Long.toString(filterService.save(filter, user)));
		// Putting the filter back under FILTER_NAME refreshes the session copy with the stored id.
		model.addAttribute(FILTER_NAME, filter);
		if (folderId != null) {
			// filterData is non-null by now, so the redirect always selects the saved filter.
			return "redirect:/dms/wiki?folderId=" + folderId + (filter.getFilterData() != null ? "&filterId=" + filter.getFilterData().getId() : "");
		} else {
			return "redirect:/dms/wiki" + (filter.getFilterData() != null ? "?filterId=" + filter.getFilterData().getId() : "");

		}
	}

	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')")
	@RequestMapping(value = { "", "/" },  params = "delete")
	public String deleteFilter(@ModelAttribute(FILTER_NAME) DocumentFilterDto filter, @PathParam("folderId") Long folderId, SessionStatus sessionStatus, User user) {
		// Only a non-empty id is deleted, after ":::" is stripped. A remainder that is not a
		// number makes Long.parseLong throw NumberFormatException.
		if (filter.getFilterData() != null && (filter.getFilterData().getId() != null) && !filter.getFilterData().getId().isEmpty()) {
			filterService.delete(Long.parseLong(filter.getFilterData().getId().replace(":::", "")), user);
		}
		// The session filter is dropped whether or not anything was deleted.
		sessionStatus.setComplete();
		return "redirect:/dms/wiki" + (folderId != null ? "?folderId=" + folderId : "");
	}
    
    @RequestMapping({"/", ""})
    @PreAuthorize("#folderId == null || @accessService.canViewFolder(#user, #folderId)")
    public String listWiki(
    		@ModelAttribute(FILTER_NAME) DocumentFilterDto filter,
    		BindingResult errors,
            @DefaultOrder(name="folder-list", order="name", asc=true) Table<DocumentVersion> table,
            Model model,
            @PathParam("folderId") Long folderId,
    		@PathParam("filterId") Long filterId,
    		User user,
    		SessionStatus sessionStatus
            ) {
    	// The wiki flag is set before filling so the document listing and any replacement filter
    	// carry it.
    	filter.setIsWiki(true);
    	return fillTable(filter, errors, table, model, folderId, filterId, user, sessionStatus);
    }
    
	// Shared listing routine. It resolves the folder, builds the folder tree JSON the user may
	// see, picks the active filter, lists documents into table and fills the model. It returns the
	// list view even on failure, with BPException details written into errors.
	private String fillTable(
    		@ModelAttribute(FILTER_NAME) DocumentFilterDto filter,
    		BindingResult errors,
            @DefaultOrder(name="folder-list", order="name", asc=true) Table<DocumentVersion> table,
            Model model,
            @PathParam("folderId") Long folderId,
    		@PathParam("filterId") Long filterId,
    		User user,
    		SessionStatus sessionStatus
            ) {
        try {
            Optional<Folder> folder;
            // A given folderId loads that folder; otherwise the root folder is listed.
            if (folderId != null) {
                folder = folderService.getFolder(folderId);
            } else {
                folder = folderService.getRootFolder();
            }
            Optional<FolderDto> optional = folderService.getFolderTree();
            ObjectMapper mapper = new ObjectMapper();
            try {
                if (optional.isPresent()) {
                	// The full tree is narrowed to folders the user can access. If there is no
                	// tree, or the narrowed tree is null, nothing is added to the model but the
                	// view is still returned.
                	FolderDto dto = accessService.accessFolders(user, optional.get());
                	if (dto != null) {
                		
                		String folderTree = mapper.writeValueAsString(dto);
                        folder.ifPresent(f -> {
                        	DocumentFilterDto filterDto = filter;
                        	// A requested filterId loads that stored filter and keeps the current
                        	// wiki flag. Otherwise a session filter that still carries a saved id
                        	// is discarded and replaced with a fresh one, so a saved filter stays
                        	// active only while filterId names it. A plain ad-hoc filter only has
                        	// its tags prepared.
                        	if(filterId != null) {
                        		filterDto = filterService.get(filterId);
                        		filterDto.setIsWiki(filter.getIsWiki());
                        		model.addAttribute(FILTER_NAME, filterDto);
                        	} else if (filter != null && filter.getFilterData() != null && filter.getFilterData().getId() != null) {
                				sessionStatus.setComplete();
                				filterDto = new DocumentFilterDto();
                				filterDto.setIsWiki(filter.getIsWiki());
                				model.addAttribute(FILTER_NAME, filterDto);
                			} else if(filter != null){
                				filterService.prepareTags(filter.getTags());
                			}
                            // Fills table with the documents of folder f that match filterDto,
                            // given the user and the user's positions.
                            documentService.list(filterDto, table, f.getId(), user, accessService.getUserPositions(user));
                            model.addAttribute("admin", user.hasRight("DMS_ADMIN"));
                            model.addAttribute("manager", user.hasRight("DMS_MANAGER"));
                            model.addAttribute("positions", accessService.getUserPositions(user));
                            model.addAttribute("folderId", f.getId());
                            model.addAttribute("folderName", f.getName());
                            model.addAttribute("folderTree", folderTree);
                            model.addAttribute("canEditFolder", accessService.canEditFolder(user, f.getId()));
                            model.addAttribute("canDeleteFolder", accessService.canDeleteFolder(user, f.getId()));
                            model.addAttribute("filterNames", filterService.all(user));
                        });
                		
                	}
                }
            } catch (JsonProcessingException e) {
                throw new BPException(
                        "GET_FOLDER_TREE_ERROR",
                        "dms.errors.get_folder_tree_error"
                );
            }
        } catch (BPException bpsEx) {
            bpsEx.describeException(errors);
        }
        return "/dms/wiki/list";
    }
    
    @RequestMapping(value="{folderId}/newDocument", method=RequestMethod.GET)
    @PreAuthorize("@accessService.canEditFolder(#user, #folderId)")
    public String addDocument(
            @PathVariable("folderId") long folderId,
            Model model, User user) {
    	// isWiki=true marks the new document as a wiki page for DocumentController.
    	return  "forward:/dms/" + DocumentController.getID() + "/" + folderId + "/new?isWiki=true";
    }
    
    @RequestMapping(value = "/{documentId}/viewDocument", method = RequestMethod.GET)
	@PreAuthorize("@accessService.canViewDocument(#user, #documentId)")
	public String viewDocument(
			@PathVariable("documentId") long documentId,
			@PathParam("version") Long version,
			Model model,
			User user,
			RedirectAttributes ra) {
		// A missing version becomes an empty string, so the forward ends in "version=" with no
		// value. With documentId 12 and version 3 it ends in "/12/view?callback=wiki&version=3".
		String versionId = "";
		if (version != null) {
			versionId = version.toString();
		}
		return "forward:/dms/" + DocumentController.getID() + "/" + documentId + "/view?callback=" + getID() + "&version=" + versionId;

	}
    
    @RequestMapping(value = "/{documentId}/editDocument", method = RequestMethod.GET)
	@PreAuthorize("@accessService.canEditDocument(#user, #documentId)")
	public String editDocument(
			@PathVariable("documentId") long documentId,
			@PathParam("version") Long version,
			Model model,
			User user,
			RedirectAttributes ra) {
		String versionId = "";
		if (version != null) {
			versionId = version.toString();
		}
		return "forward:/dms/" + DocumentController.getID() + "/" + documentId + "/edit?callback=" + getID() + "&version=" + versionId;

	}
        
    @RequestMapping("/{documentId}/history/{contextMode}")
    @PreAuthorize("@accessService.canViewDocument(#user, #documentId)")
    public String history(
            @PathVariable long documentId,
            @PathVariable String contextMode,
            @DefaultOrder(name="date", order="date", asc=true) Table<DocumentChangelog> table,
            @ModelAttribute("filter") Object filter,
            BindingResult errors,            
            Model model,
            User user) {
        // The changelog is listed first. Folder id and wiki flag are added only when the document
        // exists, and a lookup failure is reported through errors while the view still renders.
        changelogService.list(table, documentId);
        try {
            documentService.getDocument(documentId).ifPresent(x -> {
                model.addAttribute("folderId", x.getFolder().getId());
                model.addAttribute("isWiki", x.getIsWiki());
            });
        } catch (BPException e) {
            e.describeException(errors);
        }
        model.addAttribute("documentId", documentId);
        model.addAttribute("callback", getID());
		model.addAttribute("contextMode", contextMode);
        return "/dms/document/history";
    }
    
    // Clears the session filter and returns to /dms/wiki with a fresh one.
    @RequestMapping(params="reset")
    public String reset(
    		SessionStatus sessionStatus
            ) {
    	sessionStatus.setComplete();
        return "redirect:/dms/" + getID();
    }
    
    // This GET variant deletes the folder directly, and a BPException becomes a flash error
    // instead of a failure page. The POST deleteFolder overload below forwards to FolderController
    // instead.
    @RequestMapping(value = "/{id}/delete", method = RequestMethod.GET)
    @PreAuthorize("@accessService.canDeleteFolder(#user, #id)")
    public String delete(@PathVariable(value = "id") long id, User user, RedirectAttributes ra) {
        try {
            folderService.deleteFolder(id, user);
        } catch (BPException e) {
            ra.addFlashAttribute("flasherror", e.getMessage());
        }
        return "redirect:/dms/wiki/";
    }

	// FOLDER
	
	@RequestMapping(value = "{folderId}/newFolder", method = RequestMethod.GET)
    @PreAuthorize("@accessService.canEditFolder(#user, #folderId)")
	public String add(
			@PathVariable("folderId") long folderId,
			User user) {
    	// The callback lets FolderController come back to the wiki after the new folder is saved.
    	return  "forward:/dms/" + FolderController.getID() + "/" + folderId + "/new?callback=" + getID();

	}
    
    @RequestMapping(value = "{folderId}/editFolder", method = RequestMethod.GET)
    @PreAuthorize("@accessService.canEditFolder(#user, #folderId)")
    public String edit(
    		@PathVariable("folderId") long folderId,
    		User user) {
    	return  "forward:/dms/" + FolderController.getID() + "/" + folderId + "/edit?callback=" + getID();
    }
    
    @RequestMapping(value = "/{id}/deleteFolder", method = RequestMethod.POST)
    @PreAuthorize("@accessService.canDeleteFolder(#user, #id)")
    public String delete(@PathVariable(value = "id") long id, User user) {
        return "forward:/dms/" + FolderController.getID()  + "/" + id + "/delete?callback=" + getID();
    }
    
    public static String getID(){
        return ID;
    }
}
