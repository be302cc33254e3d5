/*
 * Shows and saves the document management settings form. get loads the current settings. edit
 * binds a GlobalSettingsDto, validates it with the injected settingsFormValidator and, when it is
 * valid, saves it and reloads the stored values. Both handlers return the same form view.
 */
package bps.module.dms.controller;

import bps.module.admin.model.User;
import bps.module.dms.dto.GlobalSettingsDto;
import bps.module.dms.service.IGlobalSettingsService;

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
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Контроллер настроек документооборота.
 * <p>
 * Задает основные параметры конфигурации подсистемы документооборота
 */
@Controller
@RequestMapping("/dms/settings")
@PreAuthorize("hasRole('DMS_ADMIN')")
public class GlobalSettingsController {

    protected static final String ID = "settings";

    private IGlobalSettingsService settingsService;
    private Validator validator;

    @InitBinder(ID)
    public void initFormValidator(WebDataBinder binder) {
        binder.setValidator(this.validator);
    }

    @Autowired
    public GlobalSettingsController(IGlobalSettingsService bpsSettingsService, @Qualifier("settingsFormValidator") Validator settingsValidator) {
        settingsService = bpsSettingsService;
        validator = settingsValidator;
    }

    /**
     * Получение настроек
     */
    @RequestMapping({"", "/"})
    public String get(Model model) {

        model.addAttribute(ID, settingsService.get());

        return "/dms/settings/form";
    }

    /**
     * On errors the submitted form is put back so the user keeps their input next to the error
     * messages; after a save the model is refilled from the service, so the form shows what was
     * stored.
     */
    @RequestMapping(params = "save", value = "/edit", method = RequestMethod.POST)
    public String edit(@Validated @ModelAttribute(ID) GlobalSettingsDto form, BindingResult errors, User user, Model model) {
        if (errors.hasErrors()) {
            model.addAttribute(ID, form);
            return "/dms/settings/form";
        }
        settingsService.save(form);

        model.addAttribute(ID, settingsService.get());
        return "/dms/settings/form";
    }

    public static String getID() {
        return ID;
    }
}
