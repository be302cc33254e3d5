/*
 * Requires both versionAutoInc and notificationDeltaDays in a GlobalSettingsDto. A setting of that
 * second name gives the lead time StatusTimerListener adds to today when choosing documents to
 * notify.
 */
package bps.module.dms.component.validator;

import bps.module.dms.dto.GlobalSettingsDto;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component("settingsFormValidator")
public class SettingsFormValidator implements Validator {

    @Override
    public boolean supports(Class<?> aClass) {
        return GlobalSettingsDto.class.equals(aClass);
    }

    @Override
    @Transactional
    public void validate(Object o, Errors errors) {
        GlobalSettingsDto form = (GlobalSettingsDto) o;

        // validation logic
        if (form != null) {
            // A null form records no errors at all. Each missing field adds its own error, so both
            // can be reported at once.
            if (form.getVersionAutoInc() == null) {
                errors.rejectValue("versionAutoInc", "dms.erros.settings_autoinc_required", new Object[0], "Version auto Increment required");
            }

            if (form.getNotificationDeltaDays() == null) {
                errors.rejectValue("notificationDeltaDays", "dms.erros.settings_notificdelta_required", new Object[0], "Notification Delta Days required");
            }
        }
    }
}
