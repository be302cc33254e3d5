/*
 * Serves the document management pages under /dms/folder: it lists the documents of one folder
 * through a document filter kept in the HTTP session, saves and deletes named filters, creates,
 * edits and deletes folders, and forwards document view, edit and create requests to the
 * DocumentController routes. The filter lives in the session because of @SessionAttributes, so
 * filter() runs only when none is stored yet, and each SessionStatus.setComplete() call drops it
 * so the next request starts from an empty filter. Access is checked before each handler by
 * @PreAuthorize expressions that call the accessService bean, and IAccessService also trims the
 * folder tree sent to the list page.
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
import bps.module.dms.dto.FolderForm;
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

import javax.validation.Valid;
import javax.websocket.server.PathParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;
import org.springframework.validation.annotation.Validated;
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
@RequestMapping(value = "/dms/folder")
@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')")
@SessionAttributes({ FolderController.FILTER_NAME })
public class FolderController {
	// Serves both as the model attribute name that initFolderBinder targets and as the path
	// segment in every "/dms/" + ID redirect, so changing it moves both.
	protected static final String ID = "folder";
	private IFolderService folderService;
	private IDocumentService documentService;
	private IAccessService accessService;
	private IDocumentFilterService filterService;
	private IChangelogService changelogService;

	private Validator folderValidator;
	private Validator filterValidator;
	
	@Autowired
	private CommonRepository repository;
	// @SessionAttributes refers to this name, so the filter is carried over between requests.
	static final String FILTER_NAME = "document_filter";
	
	// Only binders for the model attribute named "folder" get the folder form validator, so @Valid
	// and @Validated on FolderForm in create and edit use it, while the session filter is bound
	// without it.
	@InitBinder(ID)
	public void initFolderBinder(WebDataBinder binder) {
		binder.setValidator(folderValidator);
	}

	// With no name given, this runs for every binder, so request strings can be turned into
	// MasterDataDto fields on both the filter and the folder form.
	@InitBinder
	public void initEditors(WebDataBinder binder) {
		binder.registerCustomEditor(MasterDataDto.class, new MasterDataEditor());
	}
	
	// Spring calls this only when the session holds no filter under FILTER_NAME, which is the case
	// on the first request and right after setComplete().
	@ModelAttribute(name = FILTER_NAME)
	public DocumentFilterDto filter() {
		return new DocumentFilterDto();
	}

	@Autowired
	public FolderController(IFolderService bpsFolderService,
			IDocumentService bpsDocumentService, IAccessService bpsAccessService, IDocumentFilterService documentFilterService,
			IChangelogService changelogServiceImpl,
			@Qualifier("folderFormValidator") Validator formValidator) {
		this.folderService = bpsFolderService;
		this.folderValidator = formValidator;
		this.documentService = bpsDocumentService;
		this.accessService = bpsAccessService;
		this.filterService = documentFilterService;
		this.changelogService = changelogServiceImpl;
	}

	// Needs a non-blank custom title; otherwise it flashes an error and redirects back, keeping
	// folderId and the current filter id. Example: the service returns 42 for folder 7, so the
	// redirect is /dms/folder?folderId=7&filterId=42.
	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')")
	@RequestMapping(value = { "", "/" }, params = { "save" }, method = RequestMethod.POST)
	public String saveFilter(
												@ModelAttribute(name = FILTER_NAME) DocumentFilterDto filter, 
												Model model,
												@PathParam("folderId")Long folderId,
												User user, 
												RedirectAttributes ra) {
		if(filter.getCustomFilterTitle()==null || filter.getCustomFilterTitle().trim().isEmpty()) {
			ra.addFlashAttribute("flasherror", MessageUtils.getMessage("dms.erros.document_filter_name_required"));
			// The two branches differ only in whether filterId is joined with "?" or "&".
			if(folderId!=null)
				return "redirect:/dms/" + ID + "?folderId=" + folderId + (filter.getFilterData()!=null?"&filterId=" + filter.getFilterData().getId():"");
			else
				return "redirect:/dms/" + ID + (filter.getFilterData()!=null?"?filterId=" + filter.getFilterData().getId():"");
		}
		
		if(filter.getFilterData()==null)
			filter.setFilterData(new MasterDataDto());
		
		filter.getFilterData().setTitle(filter.getCustomFilterTitle());
		// The id is cleared before save, so the filter handed to the service carries no earlier
		// stored-filter id; the id the service returns then becomes the new one.
		filter.getFilterData().setId(null);
		filter.getFilterData().setId(Long.toString(filterService.save(filter, user)));
		// Putting the filter back under FILTER_NAME keeps the titled filter, with its new id, as
		// the session attribute.
		model.addAttribute(FILTER_NAME, filter);
		if(folderId!=null)
			return "redirect:/dms/" + ID + "?folderId=" + folderId + (filter.getFilterData()!=null?"&filterId=" + filter.getFilterData().getId():"");
		else
			return "redirect:/dms/" + ID + (filter.getFilterData()!=null?"?filterId=" + filter.getFilterData().getId():"");
	}
	
	// Deletes the stored filter only when the session filter points at one, but clears the session
	// filter in every case, so the list reached by the redirect starts empty.
	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')")
	@RequestMapping(value = { "", "/" }, params = { "delete" }) 
	public String deleteFilter(
												@ModelAttribute(name = FILTER_NAME) DocumentFilterDto filter, 
												@PathParam("folderId")Long folderId,
												SessionStatus status,
												User user) {
		// Every ":::" is removed from the id before parsing, so "12:::" becomes 12.
		if(filter.getFilterData()!=null && filter.getFilterData().getId()!=null && !filter.getFilterData().getId().isEmpty())
			filterService.delete(Long.parseLong(filter.getFilterData().getId().replace(":::", "")), user);
		status.setComplete();
		return "redirect:/dms/" + ID + (folderId!=null?"?folderId=" + folderId:"");
	}
	
	// The security rule lets a null folderId through, which fillTable treats as the root folder; a
	// given folder needs view rights. Wiki documents are excluded by forcing isWiki to false
	// before the shared listing.
	@RequestMapping({"", "/"})
	@PreAuthorize("#folderId == null || @accessService.canViewFolder(#user, #folderId)")
	public String list(
							@ModelAttribute(name = FILTER_NAME) DocumentFilterDto filter, BindingResult errors,
							@DefaultOrder(name = "folder-list", order = "name") Table<DocumentVersion> table, Model model,
							@PathParam("folderId") Long folderId, 
							@PathParam("filterId") Long filterId, User user, SessionStatus sessionStatus) {
		filter.setIsWiki(false);
		return fillTable(filter, errors, table, model, folderId, filterId, user, sessionStatus);
	}
	
	private String fillTable(
			@ModelAttribute(name = FILTER_NAME) DocumentFilterDto filter, BindingResult errors,
			@DefaultOrder(name = "folder-list", order = "name") Table<DocumentVersion> table, Model model,
			@PathParam("folderId") Long folderId, 
			@PathParam("filterId") Long filterId, User user, SessionStatus sessionStatus) {
		try {
			// A null folderId selects the root folder; both service calls return Optional, and an
			// empty result means no model data is added.
			Optional<Folder> folder = (folderId != null ? folderService.getFolder(folderId) : folderService.getRootFolder());
			Optional<FolderDto> optional = folderService.getFolderTree();

			ObjectMapper mapper = new ObjectMapper();
			String folderTree;
			try {
				if (optional.isPresent()) {
					// accessFolders cuts the full tree down to what the user may access; a null
					// result skips all model attributes, yet the list view is still returned.
					FolderDto dto = accessService.accessFolders(user, optional.get());
					if (dto != null) {
						folderTree = mapper.writeValueAsString(dto);
						folder.ifPresent(f -> {
							DocumentFilterDto filterDto = filter;
							// The filter is chosen in this order: an explicit filterId loads that
							// stored filter; otherwise a session filter tied to a stored filter is
							// swapped for an empty one and the session is cleared; otherwise the
							// ad-hoc session filter only has its tags prepared.
							if(filterId!=null) {
								filterDto = filterService.get(filterId);
								// The loaded stored filter takes the current isWiki flag, which
								// list has just set to false.
								filterDto.setIsWiki(filter.getIsWiki());
								model.addAttribute(FILTER_NAME, filterDto);
							} else if(filter!=null && filter.getFilterData()!=null && filter.getFilterData().getId()!=null) {
								// a previously selected stored filter is dropped in favour of an empty one
								sessionStatus.setComplete();
								filterDto = new DocumentFilterDto();
								model.addAttribute(FILTER_NAME, filterDto);
							} else if(filter!=null)
								filterService.prepareTags(filter.getTags());

							// The table is filled in place for folder f, using the chosen filter
							// and the user's positions.
							documentService.list(filterDto, table, f.getId(), user, accessService.getUserPositions(user));

							model.addAttribute("admin", user.hasRight("DMS_ADMIN"));
							model.addAttribute("manager", user.hasRight("DMS_MANAGER"));

							model.addAttribute("positions", accessService.getUserPositions(user));
							model.addAttribute("folderId", f.getId());
							model.addAttribute("folderName", f.getName());
							model.addAttribute("folderTree", folderTree);
							// The view gets the edit and delete flags for folder f itself.
							model.addAttribute("canEditFolder", accessService.canEditFolder(user, f.getId()));
							model.addAttribute("canDeleteFolder", accessService.canDeleteFolder(user, f.getId()));
							model.addAttribute("filterNames", filterService.all(user));
						});
					}
				}
			} catch (JsonProcessingException e) {
				// A JSON failure becomes a BPException, which the outer catch writes into the
				// binding result, so the page still renders with an error.
				throw new BPException("GET_FOLDER_TREE_ERROR", "dms.errors.get_folder_tree_error", new BPException.WEP[] {});
			}
		} catch (BPException bpsEx) {
			// describeException adds the failure to the filter's BindingResult, so the list view
			// can show it.
			bpsEx.describeException(errors);
		}

		return "/dms/folder/list";
	}

	// Matched whenever a "reset" parameter is present; it drops the session filter and returns to
	// the unfiltered list.
	@RequestMapping(params = "reset")
	public String reset(SessionStatus sessionStatus) {
		sessionStatus.setComplete();
		return "redirect:/dms/" + ID;
	}
	
	// Builds a blank form for a new child folder under folderId, and passes the callback on so
	// saving returns to the calling page.
	@RequestMapping(value = "{folderId}/new", method = RequestMethod.GET)
	@PreAuthorize("@accessService.canEditFolder(#user, #folderId)")
	public String add(@PathVariable("folderId") long folderId, @PathParam("callback") String callback, Model model,
			User user) {

		model.addAttribute("folder", FolderForm.of(folderId, user));
		model.addAttribute("callback", callback);

		return "/dms/folder/new";
	}

	// A missing folder leaves no "folder" attribute in the model; a BPException is flashed and
	// sends the user back to the folder list.
	@RequestMapping(value = "{folderId}/edit", method = RequestMethod.GET)
	@PreAuthorize("@accessService.canEditFolder(#user, #folderId)")
	public String edit(@PathVariable("folderId") long folderId, @PathParam("callback") String callback, Model model,
			User user, RedirectAttributes redirectAttrs) {
		try {
			Optional<Folder> folder = folderService.getFolder(folderId);

			folder.ifPresent(x -> {
				model.addAttribute("folder", FolderForm.of(x));
			});

			model.addAttribute("callback", callback);
		} catch (BPException e) {
			redirectAttrs.addFlashAttribute("flasherror", e.getMessage());
			return "redirect:/dms/" + ID + "/";
		}

		return "/dms/folder/edit";
	}

	// Errors re-render "/dms/folder/new" as the view name instead of redirecting, so the bound
	// form and its errors stay visible.
	@RequestMapping(params = "save", value = "/new", method = RequestMethod.POST)
	@PreAuthorize("#form != null && @accessService.canEditFolder(#user, #form.parentId)")
	public String create(@Valid @ModelAttribute("folder") FolderForm form, BindingResult errors,
			@PathParam("callback") String callback, User user, Model model, RedirectAttributes redirectAttrs) {

		String errorUri = String.format("/%s/%s/new", "dms", ID);

		return saveFolder(form, errors, callback, user, model, redirectAttrs, errorUri);
	}
	
	
	// Same flow as create, but the rights check uses the form's own id instead of its parent id.
	@RequestMapping(params = "save", value = "/edit", method = RequestMethod.POST)
	@PreAuthorize("#form != null && @accessService.canEditFolder(#user, #form.id)")
	public String edit(@Validated @ModelAttribute("folder") FolderForm form, BindingResult errors,
			@PathParam("callback") String callback, User user, Model model, RedirectAttributes redirectAttrs) {

		String errorUri = String.format("/%s/%s/edit", "dms", ID);

		return saveFolder(form, errors, callback, user, model, redirectAttrs, errorUri);
	}
	
	// Validation or service errors re-render exceptionUri with the form. A parentId of 0 marks the
	// root: the form is saved with a null parent only when its id equals the root folder's id. Any
	// other parent must exist, or nothing is saved. Example: callback "wiki" and saved id 15
	// redirect to /dms/wiki?folderId=15.
	private String saveFolder(@Validated @ModelAttribute("folder") FolderForm form, BindingResult errors,
			@PathParam("callback") String callback, User user, Model model, RedirectAttributes redirectAttrs, String exceptionUri) {

		if (errors.hasErrors()) {
			model.addAttribute("folder", form);
			return exceptionUri;
		}
		
		// Zero means no saved folder id is known, which picks the redirect without folderId; a
		// root save also leaves it at zero.
		long folderId = 0;

		try {
			if (form.getParentId() == 0) {
				Optional<Folder> root = folderService.getRootFolder();
				if (root.isPresent() && form.getId().equals(root.get().getId())) {
					folderService.save(form, null, user);
				}
			} else {
				Optional<Folder> folder = folderService.getFolder(form.getParentId());
				if (folder.isPresent()) {
					Optional<Folder> savedFolder = folderService.save(form, folder.get(), user);
					if(savedFolder.isPresent())
						folderId = savedFolder.get().getId();
				}
			}
		} catch (BPException e) {
			model.addAttribute("folder", form);
			e.describeException(errors);
			return exceptionUri;
		}

		String redirect = callback;
		
		// A null or blank callback falls back to the folder list.
		if(redirect == null || redirect.trim().isEmpty())
			redirect = ID;
		
		if(folderId != 0)
			return "redirect:/dms/" + redirect + "?folderId=" + folderId;
		else
			return "redirect:/dms/" + redirect;
	}

	// A failed delete is flashed rather than thrown; the redirect goes to the callback, or to the
	// folder list, with a trailing slash.
	@RequestMapping(value = "/{id}/delete", method = RequestMethod.POST)
	@PreAuthorize("@accessService.canDeleteFolder(#user, #id)")
	public String delete(@PathVariable long id, @PathParam("callback") String callback, User user,
			RedirectAttributes ra) {
		try {
				folderService.deleteFolder(id, user);
		} catch (BPException e) {
			ra.addFlashAttribute("flasherror", e.getMessage());
		}

		return "redirect:/dms/" + (callback != null ? callback : ID) + "/";
	}

	@RequestMapping(value = "{folderId}/newDocument", method = RequestMethod.GET)
	@PreAuthorize("@accessService.canEditFolder(#user, #folderId)")
	public String addDocument(@PathVariable("folderId") long folderId, @PathParam("isWiki") Boolean isWiki, Model model,
			User user) {
		// Forwards to the DocumentController creation route with isWiki=false; the isWiki request
		// value is not used here.
		return "forward:/dms/" + DocumentController.getID() + "/" + folderId + "/new?isWiki=false";
	}

	@RequestMapping(value = "/{documentId}/viewDocument", method = RequestMethod.GET)
	@PreAuthorize("@accessService.canViewDocument(#user, #documentId)")
	public String viewDocument(@PathVariable("documentId") long documentId, @PathParam("version") Long version,
			Model model, User user, RedirectAttributes ra) {
		String versionId = "";
		if (version != null)
			versionId = version.toString();

		return "forward:/dms/" + DocumentController.getID() + "/" + documentId + "/view?callback=" + ID + "&version="
				+ versionId;
	}

	@RequestMapping(value = "/{documentId}/editDocument", method = RequestMethod.GET)
	@PreAuthorize("@accessService.canEditDocument(#user, #documentId)")
	public String editDocument(@PathVariable("documentId") long documentId, @PathParam("version") Long version,
			Model model, User user, RedirectAttributes ra) {
		// Same version handling as viewDocument, but forwarding to the edit route.
		String versionId = "";
		if (version != null)
			versionId = version.toString();

		return "forward:/dms/" + DocumentController.getID() + "/" + documentId + "/edit?callback=" + ID + "&version="
				+ versionId;
	}

	@RequestMapping("/{documentId}/history/{contextMode}")
	@PreAuthorize("@accessService.canViewDocument(#user, #documentId)")
	public String history(@PathVariable long documentId, @PathVariable String contextMode,
			@DefaultOrder(name = "date", order = "date", asc = true) Table<DocumentChangelog> table,
			@ModelAttribute("filter") Object filter, BindingResult errors, Model model, User user) {

		// Fills the changelog table for the document, sorted by date ascending by default.
		changelogService.list(table, documentId);
		try {
			// folderId and isWiki are added only when the document is found; a BPException is
			// recorded in the errors instead of ending the request.
			documentService.getDocument(documentId).ifPresent(x -> {
				model.addAttribute("folderId", x.getFolder().getId());
				model.addAttribute("isWiki", x.getIsWiki());
			});
		} catch (BPException e) {
			e.describeException(errors);
		}
		model.addAttribute("documentId", documentId);
		model.addAttribute("callback", ID);
		model.addAttribute("contextMode", contextMode);

		return "/dms/document/history";
	}

	// Lets other controllers build routes to this controller from the same ID.
	public static String getID() {
		return ID;
	}

}
