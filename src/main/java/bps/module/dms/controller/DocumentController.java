/*
 * Spring MVC controller for documents under /dms/document. Create and edit form posts go through
 * two shared helpers that validate, look up the folder, persist through the document service and
 * redirect to a folder or wiki listing. GET handlers build the form model for the new, edit and
 * view pages. Delete, lock, unlock, download and open events are recorded through the changelog
 * service. JSON handlers return per-operation user and role rights from the access service. Every
 * handler needs one of the three class-level roles, and most add a per-folder or per-document
 * check through the accessService bean.
 */
package bps.module.dms.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.core.util.MessageUtils;
import bps.module.admin.model.User;
import bps.module.dms.component.editor.DocumentRoleRightEditor;
import bps.module.dms.component.editor.DocumentUserRightEditor;
import bps.module.dms.component.editor.MasterDataEditor;
import bps.module.dms.dto.DocumentForm;
import bps.module.dms.dto.DocumentRoleRightDto;
import bps.module.dms.dto.DocumentUserRightDto;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.document.ChangeLogAccessType;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentChangelog;
import bps.module.dms.model.document.DocumentOperation;
import bps.module.dms.model.folder.Folder;
import bps.module.dms.model.master.Status;
import bps.module.dms.service.document.IAccessService;
import bps.module.dms.service.document.IChangelogService;
import bps.module.dms.service.document.IDocumentService;
import bps.module.dms.service.folder.IFolderService;
import bps.module.dms.service.lifecycle.LifeCycleService;
import bps.module.dms.service.master.IStatusService;
import bps.module.dms.utils.DocumentConverter;
import bps.module.dms.utils.TempFileCacheHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.websocket.server.PathParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.util.HtmlUtils;

@Controller
@RequestMapping("/dms/document")
@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')")
public class DocumentController {
  private static final Logger LOGGER = LoggerFactory.getLogger(DocumentController.class);
  /**
   * Serves both as the model attribute name for the DocumentForm and as the path segment in built
   * URIs; other controllers read it through getID().
   */
  protected static final String ID = "document";

  /**
   * Collaborators are assigned only in the constructor.
   */
  private IDocumentService documentService;
  private IFolderService folderService;
  private IAccessService accessService;
  private IChangelogService changelogService;
  private Validator validator;
  private IStatusService statusService;

  @InitBinder(ID)
  public void initFormValidator(WebDataBinder binder) {
    binder.setValidator(validator);
  }

  /**
   * With no name, these editors apply to every binder in this controller and convert submitted
   * text values into the rights and master-data DTOs held by the form.
   */
  @InitBinder
  public void initEditors(WebDataBinder binder) {
    binder.registerCustomEditor(DocumentUserRightDto.class, new DocumentUserRightEditor());
    binder.registerCustomEditor(DocumentRoleRightDto.class, new DocumentRoleRightEditor());
    binder.registerCustomEditor(MasterDataDto.class, new MasterDataEditor());
  }

  /**
   * The qualifier picks the documentFormValidator bean from among the Validator beans.
   */
  @Autowired
  public DocumentController(
      IDocumentService bpsDocumentService,
      IFolderService bpsFolderService,
      IAccessService bpsAccessService,
      IChangelogService bpsChangelogService,
      @Qualifier("documentFormValidator") Validator documentValidator,
      IStatusService statusService) {
    this.documentService = bpsDocumentService;
    this.folderService = bpsFolderService;
    this.accessService = bpsAccessService;
    this.changelogService = bpsChangelogService;
    this.validator = documentValidator;
    this.statusService = statusService;
  }

  /**
   * params = "save" routes here when the submit carries a "save" parameter, while "continue" on
   * the same path goes to continueNewDocument. The folder check receives 0 when the form is null.
   */
  @RequestMapping(params = "save", value = "/new", method = RequestMethod.POST)
  @PreAuthorize("@accessService.canEditFolder(#user, #form != null ? #form.folderId : 0)")
  public String create(
      @Validated @ModelAttribute(ID) DocumentForm form, BindingResult errors,
      User user, Model model, RedirectAttributes redirectAttrs, HttpServletRequest request) {
    // A non-null form re-renders the "/dms/document/new" template on error; otherwise the error
    // target is a redirect to the folder controller root, "redirect:/dms/<folder id>/".
    final String errorUri;
    if (form != null) {
      errorUri = String.format("/%s/%s/new", "dms", getID());
    } else {
      errorUri = String.format("redirect:/%s/%s/%s", "dms", FolderController.getID(), "");
    }
    // A TempFileCacheHelper is built from this request and handed to the service along with the
    // form.
    return saveDocument(form, errors, user, model, redirectAttrs, errorUri, new TempFileCacheHelper(request));
  }

  /**
   * Same error-URI rules as create, but the document is saved and moved on through
   * saveWithNextState.
   */
  @RequestMapping(params = "continue", value = "/new", method = RequestMethod.POST)
  @PreAuthorize("@accessService.canEditFolder(#user, #form != null ? #form.folderId : 0)")
  public String continueNewDocument(
      @Validated @ModelAttribute(ID) DocumentForm form, BindingResult errors,
      User user, Model model, RedirectAttributes redirectAttrs, HttpServletRequest request) {
    final String errorUri;
    if (form != null) {
      errorUri = String.format("/%s/%s/new", "dms", getID());
    } else {
      errorUri = String.format("redirect:/%s/%s/%s", "dms", FolderController.getID(), "");
    }
    return saveAndChangeStateDocument(
        form, errors, user, model, redirectAttrs, errorUri, new TempFileCacheHelper(request));
  }

  /**
   * Unlike the GET edit handler, which passes the id, this check passes the whole submitted form
   * to canEditDocument.
   */
  @RequestMapping(params = "save", value = "/{documentId}/edit", method = RequestMethod.POST)
  @PreAuthorize("@accessService.canEditDocument(#user, #form)")
  public String edit(
      @Validated @ModelAttribute(ID) DocumentForm form, BindingResult errors, User user,
      Model model, RedirectAttributes redirectAttrs, HttpServletRequest request) {
    final String errorUri = String.format("/%s/%s/edit", "dms", getID());
    return saveDocument(
        form, errors, user, model, redirectAttrs, errorUri, new TempFileCacheHelper(request));
  }

  @RequestMapping(params = "continue", value = "/{documentId}/edit", method = RequestMethod.POST)
  @PreAuthorize("@accessService.canEditDocument(#user, #form)")
  public String continueEditDocument(
      @Validated @ModelAttribute(ID) DocumentForm form, BindingResult errors, User user,
      Model model, RedirectAttributes redirectAttrs, HttpServletRequest request) {
    final String errorUri = String.format("/%s/%s/edit", "dms", getID());
    return saveAndChangeStateDocument(
        form, errors, user, model, redirectAttrs, errorUri, new TempFileCacheHelper(request));
  }

  /**
   * Validation errors return before any service call, and the form is put back so the template
   * shows the entered values. If the folder is not found, nothing is saved and no flash message is
   * set, but the success redirect still happens. A BPException puts its message in a "flasherror"
   * redirect attribute, copies its details into the BindingResult through describeException, and
   * returns the error view.
   */
  private String saveDocument(
      @Validated @ModelAttribute(ID) DocumentForm form, BindingResult errors, User user,
      Model model, RedirectAttributes redirectAttrs, String exceptionUri,
      TempFileCacheHelper cacheHelper) {
    if (errors.hasErrors()) {
      model.addAttribute(ID, form);
      return exceptionUri;
    }
    try {
      Optional<Folder> folder = folderService.getFolder(form.getFolderId());
      if (folder.isPresent()) {
        documentService.save(form, folder.get(), user, cacheHelper);
        // The message key follows form.isNew(): "dms.created" for a new document and "dms.updated"
        // otherwise, with the form name as the argument.
        redirectAttrs.addFlashAttribute("flashmessage", MessageUtils.getMessage(form.isNew() ? "dms.created" : "dms.updated", form.getName()));
      }
    } catch (BPException e) {
      redirectAttrs.addAttribute("flasherror", e.getMessage());
      model.addAttribute(ID, form);
      e.describeException(errors);
      return exceptionUri;
    }
    // For example, a wiki form with folderId 42 yields "redirect:/dms/<wiki id>?folderId=42"; a
    // non-wiki form goes to the folder controller with the same query.
    if (form.getIsWiki()) {
      return "redirect:/dms/" + WikiController.getID() + "?folderId=" + form.getFolderId();
    }
    return "redirect:/dms/" + FolderController.getID() + "?folderId=" + form.getFolderId();
  }

  /**
   * Mirrors saveDocument step for step; the only difference is saveWithNextState in place of save,
   * so changes to one usually belong in both.
   */
  private String saveAndChangeStateDocument(
      @Validated @ModelAttribute(ID) DocumentForm form, BindingResult errors, User user,
      Model model, RedirectAttributes redirectAttrs, String exceptionUri,
      TempFileCacheHelper cacheHelper) {
    if (errors.hasErrors()) {
      model.addAttribute(ID, form);
      return exceptionUri;
    }
    try {
      Optional<Folder> folder = folderService.getFolder(form.getFolderId());
      if (folder.isPresent()) {
        documentService.saveWithNextState(form, folder.get(), user, cacheHelper);
        redirectAttrs.addFlashAttribute("flashmessage", MessageUtils.getMessage(form.isNew() ? "dms.created" : "dms.updated", form.getName()));
      }
    } catch (BPException e) {
      redirectAttrs.addAttribute("flasherror", e.getMessage());
      model.addAttribute(ID, form);
      e.describeException(errors);
      return exceptionUri;
    }
    if (form.getIsWiki()) {
      return "redirect:/dms/" + WikiController.getID() + "?folderId=" + form.getFolderId();
    }
    return "redirect:/dms/" + FolderController.getID() + "?folderId=" + form.getFolderId();
  }

  /**
   * isWiki is read before deleteDocument so the redirect target comes from the stored document. If
   * the document is not found, it stays false and the folder listing is used. The DELETE_DOCUMENT
   * event is logged only when deletion does not throw. These redirect paths are literal rather
   * than built with getID().
   */
  @RequestMapping(value = "{folderId}/{id}/delete", method = RequestMethod.POST)
  @PreAuthorize("@accessService.canManageDocument(#user, #id)")
  public String delete(
      @PathVariable long folderId, @PathVariable long id, User user, RedirectAttributes ra) {
    boolean isWiki = false;
    try {
      Optional<Document> doc = documentService.getDocument(id);
      if (doc.isPresent()) {
        isWiki = doc.get().getIsWiki();
      }
      documentService.deleteDocument(id, user);
      changelogService.logAccessEvent(id, user, ChangeLogAccessType.DELETE_DOCUMENT);
    } catch (BPException e) {
      ra.addFlashAttribute("flasherror", e.getMessage());
    }
    if (isWiki) {
      return "redirect:/dms/wiki?folderId=" + folderId;
    }
    return "redirect:/dms/folder?folderId=" + folderId;
  }

  /**
   * The new form has the current user as its only manager, the title of the first Status from
   * statusService, and LifeCycleService.FIRST_STEP. isWiki comes from an optional parameter and
   * may be null.
   */
  @RequestMapping(value = "{folderId}/new", method = RequestMethod.GET)
  @PreAuthorize("@accessService.canEditFolder(#user, #folderId)")
  public String add(@PathVariable("folderId") long folderId, @PathParam("isWiki") Boolean isWiki,
      Model model, User user) {
    List<User> managers = new ArrayList<>();
    managers.add(user);
    DocumentForm form = DocumentConverter.convert(folderId, user, managers);
    form.setIsWiki(isWiki);
    // getFirst() is dereferenced directly, so an empty status table makes this line throw.
    Status firstStatus = statusService.getFirst();
    form.setStatus(firstStatus.getTitle());
    form.setStep(LifeCycleService.FIRST_STEP);
    model.addAttribute(ID, form);
    return "/dms/document/new";
  }

  @RequestMapping(value = "/all-users.json", produces = "application/json")
  @ResponseBody
  public List<MasterDataDto> getAllUsers(@RequestParam(value = "term", required = false) String hint) {
    return accessService.getAllUsers(hint);
  }

  /**
   * The four user-rights endpoints differ only in the DocumentOperation they pass: VIEW, EDIT,
   * APPROVE or MANAGE.
   */
  @RequestMapping(value = "{documentId}/view-user-rights.json", produces = "application/json")
  @ResponseBody
  public List<DocumentUserRightDto> getViewUserRights(@PathVariable("documentId") Long documentId,
      @RequestParam(value = "term", required = false) String hint) {
    return accessService.getDocumentUserRights(documentId, DocumentOperation.VIEW, hint);
  }

  @RequestMapping(value = "{documentId}/edit-user-rights.json", produces = "application/json")
  @ResponseBody
  public List<DocumentUserRightDto> getEditUserRights(@PathVariable("documentId") Long documentId,
      @RequestParam(value = "term", required = false) String hint) {
    return accessService.getDocumentUserRights(documentId, DocumentOperation.EDIT, hint);
  }

  @RequestMapping(value = "{documentId}/approve-user-rights.json", produces = "application/json")
  @ResponseBody
  public List<DocumentUserRightDto> getApproveUserRights(@PathVariable("documentId") Long documentId,
      @RequestParam(value = "term", required = false) String hint) {
    return accessService.getDocumentUserRights(documentId, DocumentOperation.APPROVE, hint);
  }

  @RequestMapping(value = "{documentId}/manage-user-rights.json", produces = "application/json")
  @ResponseBody
  public List<DocumentUserRightDto> getManageUserRights(@PathVariable("documentId") Long documentId,
      @RequestParam(value = "term", required = false) String hint) {
    return accessService.getDocumentUserRights(documentId, DocumentOperation.MANAGE, hint);
  }

  /**
   * The role-rights endpoints take no hint and cover VIEW, EDIT and APPROVE.
   */
  @RequestMapping(value = "{documentId}/view-role-rights.json", produces = "application/json")
  @ResponseBody
  public List<DocumentRoleRightDto> getViewRoleRights(@PathVariable("documentId") Long documentId) {
    return accessService.getDocumentRoleRights(documentId, DocumentOperation.VIEW);
  }

  @RequestMapping(value = "{documentId}/edit-role-rights.json", produces = "application/json")
  @ResponseBody
  public List<DocumentRoleRightDto> getEditRoleRights(@PathVariable("documentId") Long documentId) {
    return accessService.getDocumentRoleRights(documentId, DocumentOperation.EDIT);
  }

  @RequestMapping(value = "{documentId}/approve-role-rights.json", produces = "application/json")
  @ResponseBody
  public List<DocumentRoleRightDto> getApproveRoleRights(@PathVariable("documentId") Long documentId) {
    return accessService.getDocumentRoleRights(documentId, DocumentOperation.APPROVE);
  }

  /**
   * The OPEN_DOCUMENT_EDIT event is logged before the document is loaded. "manage" tells the
   * template whether the user may manage the document. The callback arrives as the "refer"
   * parameter here but as "callback" in view; matching the wiki ID switches the page into wiki
   * mode.
   */
  @RequestMapping(value = "/{documentId}/edit", method = RequestMethod.GET)
  @PreAuthorize("@accessService.canEditDocument(#user, #documentId)")
  public String edit(@PathVariable("documentId") long documentId,
      @PathParam("version") Long version,
      @PathParam("refer") String callback,
      Model model, User user, RedirectAttributes ra) {
    changelogService.logAccessEvent(documentId, user, ChangeLogAccessType.OPEN_DOCUMENT_EDIT);
    model.addAttribute("manage", accessService.canManageDocument(user, documentId));
    model.addAttribute("callback", callback);
    return getDocumentView(documentId, version, model, ra, Objects.equals(callback, WikiController.getID()), user);
  }

  /**
   * The view page is always read-only; the OPEN_DOCUMENT_VIEW event is logged before loading.
   */
  @RequestMapping(value = "/{documentId}/view", method = RequestMethod.GET)
  @PreAuthorize("@accessService.canViewDocument(#user, #documentId)")
  public String view(@PathVariable("documentId") long documentId,
      @PathParam("version") Long version,
      @PathParam("callback") String callback,
      Model model, User user, RedirectAttributes ra) {
    changelogService.logAccessEvent(documentId, user, ChangeLogAccessType.OPEN_DOCUMENT_VIEW);
    model.addAttribute("readonly", true);
    model.addAttribute("callback", callback);
    return getDocumentView(documentId, version, model, ra, Objects.equals(callback, WikiController.getID()), user);
  }

  /**
   * Returns the edit template whether or not the form was found; an empty Optional simply leaves
   * the "document" attribute unset. On a BPException, it flashes the message and redirects to the
   * wiki or folder root according to isWiki.
   */
  private String getDocumentView(long documentId, Long versionId,
      Model model, RedirectAttributes ra, Boolean isWiki, User user) {
    try {
      documentService.getDocumentForm(documentId, versionId).ifPresent(x -> {
        x.setIsWiki(isWiki);
        // A locked document forces read-only even when reached through the edit handler.
        if (x.isLock()) {
          model.addAttribute("readonly", true);
        }
        // step 2: the document is awaiting approval
        if (x.getStep() == LifeCycleService.SECOND_STEP) {
          // canApprove is set only when the document is in the second step and approval is
          // required; in every other case the attribute is absent.
          if (x.getApprovalRequired()) {
            model.addAttribute("canApprove", accessService.canApproveDocument(user, documentId));
          }
        }
        model.addAttribute(ID, x);
      });
      return "/dms/document/edit";
    } catch (BPException e) {
      ra.addFlashAttribute("flasherror", e.getMessage());
      return "redirect:/dms/" + (isWiki ? WikiController.getID() : FolderController.getID()) + "/";
    }
  }

  /**
   * Marks the request as forwarded and hands the download to the /files handler with
   * download=true. The log entry stores an HTML link whose guid and file name are HTML-escaped;
   * String.valueOf turns a null file name into the text "null".
   */
  @RequestMapping("/{documentId}/files/{guid}")
  @PreAuthorize("@accessService.canViewDocument(#user, #documentId)")
  public String downloadFile(@PathVariable long documentId, @PathVariable String guid,
      HttpServletRequest request, User user) {
    request.setAttribute("forwarded", true);
    changelogService.logAccessEvent(
        documentId,
        user,
        ChangeLogAccessType.DOWNLOAD_FILE,
        "<a href=\"dms/document/" + documentId + "/files/" + HtmlUtils.htmlEscape(guid) + "\">" +
            HtmlUtils.htmlEscape(String.valueOf(documentService.getFileName(guid))) + "</a>");
    return "forward:/files/" + guid + "?download=true";
  }

  /**
   * There is no try/catch here, so a failure in deleteFile propagates. On success, the user
   * returns to the document's edit page.
   */
  @RequestMapping("/{documentId}/files/{guid}/delete")
  @PreAuthorize("@accessService.canEditDocument(#user, #documentId)")
  public String deleteFile(@PathVariable("documentId") long documentId, @PathVariable("guid") String guid,
      User user) {
    documentService.deleteFile(documentId, guid, user);
    return "redirect:/dms/" + getID() + "/" + documentId + "/edit";
  }

  /**
   * The table is sorted by "date" by default and filled by the changelog service for this
   * document. folderId and isWiki reach the model only when the document is found. A BPException
   * is recorded in the BindingResult, and the history page is still rendered.
   */
  @RequestMapping("/{documentId}/history")
  @PreAuthorize("@accessService.canViewDocument(#user, #documentId)")
  public String history(@PathVariable long documentId,
      @PathParam("callback") String callback,
      @PathParam("contextMode") String contextMode,
      @DefaultOrder(name = "date", order = "date")
      Table<DocumentChangelog> table,
      @ModelAttribute("filter") Object filter,
      BindingResult errors,
      Model model, User user) {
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
    model.addAttribute("callback", callback);
    model.addAttribute("contextMode", contextMode);
    return "/dms/document/history";
  }

  /**
   * This is a GET request. Success and failure both use the "flashmessage" attribute and differ
   * only in the message key. The LOCK_DOCUMENT event is logged only when locking succeeds. Either
   * way, the user returns to the edit page.
   */
  @RequestMapping(value = "/{documentId}/lock", method = RequestMethod.GET)
  @PreAuthorize("@accessService.canManageDocument(#user, #documentId)")
  public String lock(@PathVariable("documentId") long documentId, User user, RedirectAttributes ra) {
    try {
      documentService.lock(documentId, user);
      changelogService.logAccessEvent(documentId, user, ChangeLogAccessType.LOCK_DOCUMENT);
      ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("dms.document.lock_document_success"));
    } catch (BPException ignored) {
      ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("dms.document.lock_document_error"));
    }
    return "redirect:/dms/" + getID() + "/" + documentId + "/edit";
  }

  /**
   * Mirrors lock: the UNLOCK_DOCUMENT event is logged only on success, the success and error keys
   * share "flashmessage", and the redirect goes back to the edit page.
   */
  @RequestMapping(value = "/{documentId}/unlock", method = RequestMethod.GET)
  @PreAuthorize("@accessService.canManageDocument(#user, #documentId)")
  public String unlock(@PathVariable("documentId") long documentId, User user, RedirectAttributes ra) {
    try {
      documentService.unlock(documentId, user);
      changelogService.logAccessEvent(documentId, user, ChangeLogAccessType.UNLOCK_DOCUMENT);
      ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("dms.document.unlock_document_success"));
    } catch (BPException ignored) {
      ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("dms.document.unlock_document_error"));
    }
    return "redirect:/dms/" + getID() + "/" + documentId + "/edit";
  }

  /**
   * Lets other controllers build paths into this controller without repeating the literal.
   */
  public static String getID() {
    return ID;
  }
}
