/*
 * Runs the dms status timer by hand. Three documents are made through the form, their validity
 * dates are moved to a day far ahead, and BPS.runTimers is called at noon of that day. Versions
 * valid until that day should reach the approval lifecycle's fourth step, while one due
 * notificationDeltaDays later keeps its status and brings one notice mail.
 * StatusTimerListener.isTime is then checked for a once-a-day rule and an hour window.
 */
package bps.module.dms.component.scheduler;

import bps.core.component.BPS;
import bps.module.dms.ApprovalTestSupport;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.service.IGlobalSettingsService;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

public class StatusTimerTest extends ApprovalTestSupport {

    @Autowired
    private BPS bps;

    @Autowired
    private StatusTimerListener listener;

    @Autowired
    private IGlobalSettingsService settings;

    @Test
    public void dailyPassExpiresDueVersionsAndGivesNoticeOnceADay() throws Exception {
        // Without approval, "continue" leaves the version on the second step of the plain
        // lifecycle, as the first assertion checks.
        DocumentVersion valid = create(unique("doc"), false, "continue", "responsibleManagersUsers", "admin");
        DocumentVersion ready = create(unique("doc"), true, "continue", "approveUsersList", "admin",
                "responsibleManagersUsers", "admin");
        // Admin, the approver, posts the edit form with "continue", which brings the version to
        // the approval lifecycle's third step.
        mvc.perform(edit(ready.getDocument().getId(), false, "continue").with(as("admin")))
                .andExpect(status().is3xxRedirection());
        DocumentVersion approved = lastVersion(ready.getName());
        // Saved only, with manager responsible, so this version stays on the first step and its
        // notice goes to manager.
        DocumentVersion noticed = create(unique("doc"), true, "save", "responsibleManagersUsers", "manager");
        List<Long> with = steps(true);
        assertEquals(steps(false).get(1), valid.getStatus().getId());
        assertEquals(with.get(2), approved.getStatus().getId());

        // a day of its own, far ahead, at noon
        LocalDate day = LocalDate.now().plusYears(100).plusDays(new Random().nextInt(10000));
        validUntil(valid, day);
        validUntil(approved, day);
        // The due date lies exactly the notice delta after the run day, so this version reaches
        // the notice threshold, not expiry.
        validUntil(noticed, day.plusDays(settings.get().getNotificationDeltaDays()));
        // Mails sent while creating and approving the documents are excluded from the count.
        int sent = mails().length;
        bps.runTimers(day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());

        assertEquals(with.get(3), lastVersion(valid.getName()).getStatus().getId());
        // Both past-due versions reach step 3, whether or not they went through approval.
        assertEquals(with.get(3), lastVersion(approved.getName()).getStatus().getId());
        assertEquals(with.get(0), lastVersion(noticed.getName()).getStatus().getId());
        assertEquals(sent + 1, mails().length);
        String[] mail = read(mails()[sent]);
        assertEquals("manager@localhost", mail[0]);
        assertThat(mail[1], containsString(noticed.getName()));

        // the next hour within 10 to 20 o'clock after this run is within a day: not again; two days on it is
        ZonedDateTime next = ZonedDateTime.now().plusHours(1);
        while (next.getHour() < 10 || next.getHour() > 20) {
            next = next.plusHours(1);
        }
        // The loop put next inside hours 10 to 20 inclusive, so this refusal can only come from
        // the once-a-day rule.
        assertFalse(listener.isTime(next.toInstant().toEpochMilli()));
        assertTrue(listener.isTime(next.plusDays(2).toInstant().toEpochMilli()));
        // These two fail only on the hour, showing that 21 and 9 lie outside the window.
        assertFalse(listener.isTime(next.plusDays(2).withHour(21).toInstant().toEpochMilli()));
        assertFalse(listener.isTime(next.plusDays(2).withHour(9).toInstant().toEpochMilli()));
    }

    private void validUntil(DocumentVersion version, LocalDate day) {
        // Reloads the stored version so the save writes the date onto its current state, not onto
        // the copy held since creation.
        DocumentVersion stored = repository.get(DocumentVersion.class, version.getId());
        stored.setValidityDate(day);
        repository.save(stored);
    }
}
