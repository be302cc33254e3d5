/*
 * Runs the document-management daily job. isTime opens a window from 10:00 to 20:59 local time
 * once a full day has passed since the last run. onTimer then works inside one global lock
 * transaction: it first notifies for documents whose validity date lies notificationDeltaDays
 * ahead, then auto-steps the versions whose validity date is today and saves them in bulk.
 */
package bps.module.dms.component.scheduler;

import bps.core.module.TimerListener;
import bps.core.repository.CommonRepository;
import bps.module.admin.service.GlobalLockService;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.service.IGlobalSettingsService;
import bps.module.dms.service.document.IDocumentService;
import bps.module.dms.service.lifecycle.ILifeCycleService;
import bps.module.dms.service.notification.INotificationService;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatusTimerListener implements TimerListener {

    private static final long PERIOD = TimeUnit.DAYS.toMillis(1);

    private static final Logger LOGGER = LoggerFactory.getLogger(StatusTimerListener.class);

    @Autowired
    private CommonRepository repository;

    @Autowired
    private IDocumentService documentService;

    @Autowired
    private ILifeCycleService lifeCycleService;

    @Autowired
    private GlobalLockService lockService;

    @Autowired
    private IGlobalSettingsService settingsService;

    /**
     * Starts at zero, so the first tick inside the window runs the job. onTimer resets it after
     * every run, whether the run failed or not.
     */
    private volatile long lastExecution;

    @Autowired
    private INotificationService notificationService;


    @Override
    public boolean isTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);

        // Only hours 10 through 20 pass, so ticks at 09:59 or 21:00 are refused.
        if (cal.get(Calendar.HOUR_OF_DAY) > 9 && cal.get(Calendar.HOUR_OF_DAY) < 21) {
            return lastExecution + PERIOD < time;
        } else {
            return false;
        }
    }

    @Override
    public void onTimer(long time) {
        try {
            lockService.inTransaction(() -> {
                // With notificationDeltaDays 3 and a tick on day D, versions whose validity date
                // is D+3 are notified, three days before the query below picks them up.
                List<DocumentVersion> documentVersions = documentService.getByValidityDate(Instant.ofEpochMilli(time)
                                .atZone(ZoneId.systemDefault())
                                .toLocalDate()
                                .plusDays(settingsService.get().getNotificationDeltaDays()));
                documentVersions.forEach(x -> notificationService.notifyBeforeAutoStep(x.getDocument()));

                documentVersions = documentService.getByValidityDate(Instant.ofEpochMilli(time)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate());
                documentVersions.forEach(x -> lifeCycleService.autoStep(x));

                repository.saveBulk(documentVersions);
            });
        } finally {
            // Uses the wall clock rather than the tick time. A run at 10:05 makes the next one
            // eligible only after 10:05 the following day.
            lastExecution = System.currentTimeMillis();
        }
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    @Override
    public String getListenerName() {
        return "dms.StatusTimerListener";
    }
}
