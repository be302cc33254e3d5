/*
 * Manages notification templates: a filtered list, add and edit forms, saving and deletion. The
 * list filter, with title and type, is kept in the session until reset. The forms offer only
 * notification types that no non-deleted template uses yet, computed by getAvailableTypes from all
 * non-deleted templates, and the list uses the same check to tell the view whether any type is
 * still free. Saving and deleting are delegated to INotificationTemplateService, and results are
 * reported through flash messages after a redirect to the list.
 */
package bps.module.dms.controller;

import bps.core.annotation.DefaultOrder;
import bps.core.component.UniversalFieldTransformer;
import bps.core.repository.CommonRepository;
import bps.core.repository.Table;
import bps.core.repository.common.Condition;
import bps.core.repository.common.Filter;
import bps.core.repository.common.Join;
import bps.core.util.BPException;
import bps.core.util.MessageUtils;
import bps.core.util.UserUtils;
import bps.module.admin.model.User;
import bps.module.dms.filter.NotificationTemplateFilter;
import bps.module.dms.model.notification.NotificationTemplate;
import bps.module.dms.model.notification.NotificationType;
import bps.module.dms.service.notificationtemplate.INotificationTemplateService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.SessionAttributes;
import org.springframework.web.bind.support.SessionStatus;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@Controller
@RequestMapping("/dms/notification/notification-template")
@PreAuthorize("hasRole('DMS_ADMIN')")
@SessionAttributes(NotificationTemplateController.FILTER_NAME)
public class NotificationTemplateController {

    final static String FILTER_NAME = "DMS_NOTIFICATION_TEMPLATE_FILTER";

    private final CommonRepository repository;

    private final INotificationTemplateService service;

    private final UniversalFieldTransformer fieldTransformer;

    @ModelAttribute(FILTER_NAME)
    public NotificationTemplateFilter filter() {
        return new NotificationTemplateFilter();
    }

    @RequestMapping("/list")
    public String list(
            @DefaultOrder(name = "dms-notification-template-table", order = "title") Table<NotificationTemplate> table,
            @ModelAttribute(FILTER_NAME) NotificationTemplateFilter filter, Model model
    ) {
        // The left join with key(title) equal to the context language keeps titles in the user's
        // language; the title and type conditions are added only when the filter has a value. Rows
        // are written into table.
        repository.list(
                NotificationTemplate.class,
                table,
                new Filter()
                        .join(Join.joinLeft("titles", "title"))
                        .where(
                                Condition.equal("deleted", false),
                                Condition.equal("key(title)", UserUtils.getContextLanguage()),
                                Condition.anywhere("title", filter.getTitle()).ifNotEmpty(),
                                Condition.equal("type", filter.getType()).ifNotEmpty()
                        )
        );

        // True when at least one type has no template yet, e.g. with three types and templates for
        // two. The "types" attribute below lists all types for the filter, whether used or not.
        model.addAttribute("existAvailableTypes", getAvailableTypes().size() > 0);

        model.addAttribute("types", fieldTransformer.getLabels(NotificationType.class));

        return "dms/notification/notification-template/list";
    }

    @RequestMapping(value = "/list", params = "reset")
    public String reset(SessionStatus sessionStatus) {
        sessionStatus.setComplete();
        return "redirect:/dms/notification/notification-template/list";
    }

    @RequestMapping("/add")
    public String add(Model model) {
        prepareModel(model, new NotificationTemplate());
        return "dms/notification/notification-template/add";
    }

    /**
     * A missing id raises a BPException whose message arguments "0" and "1" are the template label
     * and the id.
     */
    @RequestMapping("{id}/edit")
    public String edit(@PathVariable("id") long id, Model model) throws BPException {
        NotificationTemplate template = service.get(id);
        if (template == null) {
            throw new BPException("errors.not_found", "errors.not_found",
                    new BPException.WEP[]{new BPException.WEP("0", MessageUtils.getMessage("dms.notification.template")),
                    new BPException.WEP("1", id)});
        }
        prepareModel(model, template);
        return "dms/notification/notification-template/edit";
    }

    /**
     * The message key is chosen before save, so it reflects whether the template was new when
     * submitted. On validation or service errors, prepareModel runs again and the add or edit view
     * is picked by isNew.
     */
    @RequestMapping(value = {"/add", "/{id}/edit"}, params = "save", method = RequestMethod.POST)
    public String save(
            @Valid @ModelAttribute("template") NotificationTemplate template,
            BindingResult br, Model model, RedirectAttributes ra, User user
    ) {
        if (!br.hasErrors()) {
            try {
                final String messageKey = template.isNew() ? "dms.created" : "dms.updated";
                service.save(template, user);

                ra.addFlashAttribute("flashmessage", MessageUtils.getMessage(messageKey, MessageUtils.getMessage("dms.notification.template") + " " + template.getTitle()));
                return "redirect:/dms/notification/notification-template/list";
            } catch (BPException e) {
                e.describeException(br);
            }
        }
        prepareModel(model, template);
        return "dms/notification/notification-template/" + (template.isNew() ? "add" : "edit");
    }

    /**
     * Accepts POST only. The template is loaded before deletion so its title is still available
     * for the success message.
     */
    @RequestMapping(value = "/{id}/delete", method = RequestMethod.POST)
    public String delete(@PathVariable("id") long id, User user, RedirectAttributes ra) {

        String label = MessageUtils.getMessage("dms.notification.template");
        String capitalized = Character.toUpperCase(label.charAt(0)) + label.substring(1);

        NotificationTemplate template = service.get(id);

        try {
            service.delete(id, user);
            ra.addFlashAttribute("flashmessage", MessageUtils.getMessage("messages.deleted", capitalized, template.getTitle()));
        } catch (BPException e) {
            ra.addFlashAttribute("flasherror", e.getMessage());
        }

        return "redirect:/dms/notification/notification-template/list";
    }

    /**
     * The types list comes from getAvailableTypes, which leaves out every type that already has a
     * non-deleted template, the edited template's own type included.
     */
    private void prepareModel(Model model, NotificationTemplate template) {
        model.addAttribute("template", template);

        model.addAttribute("types", getAvailableTypes());
    }

    /**
     * Loads all non-deleted templates, collects their types into a set, and keeps the
     * transformer's type labels that are not in it, in the transformer's order; e.g. with
     * templates for A and C among A, B and C, the result is [B].
     */
    private List<NotificationType> getAvailableTypes() {
        Set<NotificationType> existed = repository
                .all(
                        NotificationTemplate.class,
                        new Filter().where(Condition.equal("deleted", false))
                )
                .stream()
                .map(NotificationTemplate::getType)
                .collect(Collectors.toSet());

        return fieldTransformer
                .getLabels(NotificationType.class)
                .stream()
                .filter((type) -> !existed.contains(type))
                .collect(Collectors.toList());
    }

    public NotificationTemplateController(CommonRepository repository, INotificationTemplateService service, UniversalFieldTransformer fieldTransformer) {
        this.repository = repository;
        this.service = service;
        this.fieldTransformer = fieldTransformer;
    }
}
