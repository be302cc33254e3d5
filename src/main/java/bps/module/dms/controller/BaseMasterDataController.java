/*
 * Provides shared list, add, edit, save and delete handlers for master-data entries, plus a JSON
 * list of all entries. Subclasses inject their service through setService in the constructor and
 * supply getContext, which names both the view directory and the redirect path segment. A
 * MasterDataFilter is created per session by filter() and kept by each subclass's
 * @SessionAttributes; reset ends that session state so the next list starts with a fresh filter.
 * Save and delete report outcomes through flash attributes and redirect; on errors, save
 * re-renders the add or edit form.
 */
package bps.module.dms.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.model.DBPermanentEntity;
import bps.core.repository.Table;
import bps.core.util.BPException;
import bps.core.util.MessageUtils;
import bps.module.admin.model.User;
import bps.module.dms.component.editor.MasterDataEditor;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.dto.MasterDataFilter;
import bps.module.dms.model.master.IMasterData;
import bps.module.dms.service.master.IMasterDataService;

import java.util.List;

import javax.validation.Valid;

import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

public abstract class BaseMasterDataController<T extends IMasterData>  {

	static final String FILTER_NAME = "DMS_MASTER_DATA_FILTER";

	/**
	 * Stays null until a subclass constructor calls setService; every handler uses it without a
	 * check.
	 */
	private IMasterDataService service;

	/**
	 * For example, "category" yields view "dms/master/category/list" and redirect
	 * "/dms/master/category/list".
	 */
	abstract String getContext();

	@ModelAttribute(FILTER_NAME)
	public MasterDataFilter filter() {
		return new MasterDataFilter();
	}

	/**
	 * Makes request values bound to MasterDataDto go through MasterDataEditor for conversion.
	 */
	@InitBinder
	public void initEditors(final WebDataBinder binder) {
		binder.registerCustomEditor(MasterDataDto.class, new MasterDataEditor());
	}

	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER')")
	@RequestMapping(value = {"/list", "/"})
	public String list(@DefaultOrder(order = "title") final Table<T> table, @ModelAttribute(FILTER_NAME) final MasterDataFilter filter) {
		service.list(table, filter);
		return "dms/master/"+ this.getContext() + "/list";
	}

	/**
	 * The params condition makes /list?reset pick this handler over list; setComplete drops the
	 * session filter before redirecting.
	 */
	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER')")
	@RequestMapping(value = "/list", params = "reset")
	public String reset(final SessionStatus sessionStatus) {
		sessionStatus.setComplete();
		return "redirect:/dms/master/" + this.getContext() + "/list";
	}

	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER')")
	@RequestMapping("/add")
	public String add(final Model model) {
		prepareModel(model, (IMasterData)service.newInstance());
		return "dms/master/" + this.getContext() + "/add";
	}

	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER')")
	@RequestMapping("{id}/edit")
	public String edit(@PathVariable("id") final long id, final Model model) throws BPException {
		final DBPermanentEntity entity = service.get(id);
		// Null and soft-deleted entities both count as not found; the two arguments fill message
		// placeholders 0 (entity name) and 1 (id).
		if (entity == null || entity.isDeleted()) {
			throw new BPException("errors.not_found", "errors.not_found", new BPException.WEP[] {
					new BPException.WEP("0", MessageUtils.getMessage("dms.entity_name")),
					new BPException.WEP("1", Long.valueOf(id)) });
		}
		prepareModel(model, (IMasterData)entity);
		return "dms/master/" + this.getContext() + "/edit";
	}

	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER')")
	@RequestMapping(value = { "/add", "/{id}/edit" }, params = "save", method = RequestMethod.POST)
	public String save(@Valid @ModelAttribute("entity") final T entity, final BindingResult br, final Model model, final RedirectAttributes ra, final User user) {
		if (!br.hasErrors()) {
			try {
				String messageKey = "dms.created";
				// Checked before saving, so the message reflects whether the submitted entity was
				// new.
				if(!((DBPermanentEntity)entity).isNew()) {
					messageKey = "dms.updated";
				}
				service.save((DBPermanentEntity)entity, user);
				ra.addFlashAttribute("flashmessage", MessageUtils.getMessage(messageKey, new Object[] { MessageUtils.getMessage("dms.master_data_name") + " " + entity.getTitle() }));
				// E.g. a saved category with id 12 redirects to "/dms/master/category/12/edit".
				return "redirect:/dms/master/"+ this.getContext() + "/" + ((DBPermanentEntity)entity).getId() + "/edit";
			} catch (final BPException e) {
				e.describeException(br);
			}
		}
		// Reached on validation errors or a service failure; isNew chooses the add or edit form to
		// show again.
		prepareModel(model, entity);
		String context = "/add";
		if(!((DBPermanentEntity)entity).isNew()) {
			context = "/edit";
		}
		return "dms/master/" + this.getContext() + context;
	}

	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER')")
	@RequestMapping(value = "/{id}/delete", method = RequestMethod.POST)
	public String delete(@PathVariable("id") final long id, final User user, final RedirectAttributes ra) {
		final String label = MessageUtils.getMessage("dms.master_data_name");
		// E.g. a label "category" becomes "Category" for the deleted message.
		final String capitalized = Character.toUpperCase(label.charAt(0)) + label.substring(1);
		// Loaded before deletion so its title can still appear in the flash message.
		final DBPermanentEntity entity = service.get(id);
		try {
			service.delete(id, user);
			ra.addFlashAttribute("flashmessage",
					MessageUtils.getMessage("messages.deleted", new Object[] { capitalized, ((IMasterData)entity).getTitle() }));
		} catch (final BPException e) {
			ra.addFlashAttribute("flasherror", e.getMessage());
		}
		return "redirect:/dms/master/" + this.getContext() + "/list";
	}

	/**
	 * Method-level rule overrides a subclass's class-level rule, letting DMS_USER fetch the JSON
	 * list.
	 */
	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')")
	@RequestMapping(value = "/master-data.json", produces = MediaType.APPLICATION_JSON_VALUE)
	@ResponseBody
	public List<MasterDataDto> getMasterData() {
		return service.all();
	}

	private void prepareModel(final Model model, final IMasterData entity) {
		model.addAttribute("entity", entity);
	}

	public IMasterDataService getService() {
		return service;
	}

	public void setService(final IMasterDataService service) {
		this.service = service;
	}

}
