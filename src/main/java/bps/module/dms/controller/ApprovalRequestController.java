/*
 * Serves document approval requests under /dms/approval-requests with Spring MVC. The list handler
 * loads the folder tree and, only when getFolderTree returns a value, asks the document service to
 * fill the paged table with approval requests for the user's positions, then exposes the user's
 * admin and manager rights and positions to the view. View and edit routes forward to
 * DocumentController's pages, passing this controller's ID as the callback. Delete removes a
 * document and logs the access event. History fills a table with changelog entries. The document
 * filter is kept in the HTTP session under FILTER_NAME across requests.
 */
package bps.module.dms.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.module.admin.model.User;
import bps.module.dms.dto.DocumentFilterDto;
import bps.module.dms.dto.FolderDto;
import bps.module.dms.model.document.ChangeLogAccessType;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentChangelog;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.service.document.IAccessService;
import bps.module.dms.service.document.IChangelogService;
import bps.module.dms.service.document.IDocumentService;
import bps.module.dms.service.folder.IFolderService;

import java.util.Optional;

import javax.websocket.server.PathParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping(value = "/dms/approval-requests")
@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')")
@SessionAttributes(ApprovalRequestController.FILTER_NAME)
public class ApprovalRequestController {

	/**
	 * Sent as the callback parameter on forwards and exposed to the history view as "callback".
	 */
	protected static final String ID = "approval-requests";
	static final String FILTER_NAME = "document_filter";

	private IFolderService folderService;
	private IDocumentService documentService;
	private IChangelogService changelogService;
	private IAccessService accessService;

	@ModelAttribute(FILTER_NAME)
	public DocumentFilterDto filter() {
		return new DocumentFilterDto();
	}

	/**
	 * All four services arrive through constructor injection, so the fields are set before any
	 * handler runs.
	 */
	@Autowired
	public ApprovalRequestController(final IFolderService bpsFolderService, final IDocumentService bpsDocumentService,
			final IChangelogService changelogServiceImpl, final IAccessService bpsAccessService) {
		this.folderService = bpsFolderService;
		this.documentService = bpsDocumentService;
		this.accessService = bpsAccessService;
		this.changelogService = changelogServiceImpl;
	}

	/**
	 * The method-level rule replaces the class-level one, so DMS_USER, allowed elsewhere in this
	 * class, cannot open the list.
	 */
	@RequestMapping(value = {"/", ""})
	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER')")
	public String getApprovalRequests(@ModelAttribute(value = FILTER_NAME) final DocumentFilterDto filter, final BindingResult errors, final Model model, final User user, @DefaultOrder(name = "folder-list", order="name") final Table<DocumentVersion> table) {
		try {
			// An empty folder tree skips the query, leaving the table unfilled while the view
			// still renders with rights and positions.
			Optional<FolderDto> dto = folderService.getFolderTree();

			if(dto.isPresent()) {
				// The user's positions narrow which approval requests are loaded into the table.
				documentService.approvalRequests( filter, table, user, accessService.getUserPositions(user));
			}

			model.addAttribute("admin", user.hasRight("DMS_ADMIN"));
			model.addAttribute("manager", user.hasRight("DMS_MANAGER"));
			model.addAttribute("positions", accessService.getUserPositions(user));
		} catch (BPException bpsEx) {
			bpsEx.describeException(errors);
		}

		return "/dms/approval-requests/list";
	}

	@RequestMapping(value = "/{documentId}/viewDocument", method = RequestMethod.GET)
	@PreAuthorize("@accessService.canViewDocument(#user, #documentId)")
	public String viewDocument(@PathVariable("documentId") long documentId, @PathParam(value = "version") Long version, final User user) {
		String versionId = "";
		if(version != null) {
			versionId = version.toString();
		}
		return "forward:/dms/" + DocumentController.getID() + "/" + documentId + "/view?callback=" + getID()+ "&version=" + versionId;
	}

	@RequestMapping(value = "/{documentId}/editDocument", method = RequestMethod.GET)
	@PreAuthorize("@accessService.canEditDocument(#user, #documentId)")
	public String editDocument(@PathVariable("documentId") long documentId, @PathParam(value = "version") Long version, final User user) {
		String versionId = "";
		if(version != null) {
			versionId = version.toString();
		}
		// Same shape as viewDocument but targets the edit page, guarded by the edit check instead
		// of the view check.
		return "forward:/dms/" + DocumentController.getID() + "/" + documentId + "/edit?callback=" + getID() + "&version=" + versionId;
	}

	@RequestMapping(value = "/{id}/delete", method = RequestMethod.POST)
	@PreAuthorize("@accessService.canManageDocument(#user, #id)")
	public String delete(@PathVariable final long id, final User user, final RedirectAttributes ra) {
        // Read before deletion, while the document can still be loaded.
        boolean isWiki = false;
		try {
			Optional<Document> doc = documentService.getDocument(id);
	        if(doc.isPresent()) {
	        	isWiki = doc.get().getIsWiki();
	        }
	        // Logging follows the delete, so a delete that throws leaves no DELETE_DOCUMENT entry
	        // and only a flash error.
	        documentService.deleteDocument(id, user);
	        changelogService.logAccessEvent(id, user, ChangeLogAccessType.DELETE_DOCUMENT);
		} catch(BPException e) {
			ra.addFlashAttribute("flasherror", e.getMessage());
		}

        if(isWiki) {
            return "redirect:/dms/approval-requests";
        }
        else {
        	return "redirect:/dms/approval-requests";
        }

	}

	@RequestMapping("/{documentId}/history/{contextMode}")
	@PreAuthorize("@accessService.canViewDocument(#user, #documentId)")
	public String history(@PathVariable final long documentId , @PathVariable final String contextMode, @DefaultOrder(name = "date", order = "date") final Table<DocumentChangelog> table, @ModelAttribute("filter") final Object filter, final BindingResult errors, final Model model, final User user) {
		// Fills the table with changelog entries for this document, ordered by date unless the
		// request sets another order.
		changelogService.list( table, documentId);
		try {
			// A document that is not found leaves folderId and isWiki out of the model;
			// documentId, callback and contextMode are still set.
			documentService.getDocument(documentId).ifPresent(x -> {
				model.addAttribute("folderId", x.getFolder().getId());
				model.addAttribute("isWiki", x.getIsWiki());
			});
		}  catch (BPException e) {
			e.describeException(errors);
		}
		model.addAttribute("documentId", documentId);
		model.addAttribute("callback", getID());
	    model.addAttribute("contextMode", contextMode);
		return "/dms/document/history";
	}

	public static String getID() {
		return ID;
	}
}
