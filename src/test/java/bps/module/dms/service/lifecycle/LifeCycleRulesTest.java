/*
 * Checks lifecycle steps and status choices in memory, without a database. Two lifecycles are
 * built: with approval (draft, ready, approved, expired) and without (draft, valid, expired),
 * where approved and valid are the autosteps. LifeCycleService changes the status on the version
 * it is given, and the helpers read that status back. StatusService gets a mocked repository that
 * maps version ids to versions and a mocked lifecycle lookup keyed by the approval flag.
 */
package bps.module.dms.service.lifecycle;

import bps.core.repository.CommonRepository;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.document.Document;
import bps.module.dms.model.document.DocumentLifeCycle;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.lifecycle.LifeCycleCode;
import bps.module.dms.model.lifecycle.LifeCycleStep;
import bps.module.dms.model.master.Status;
import bps.module.dms.service.master.StatusService;
import bps.module.dms.service.notification.INotificationService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

/** The lifecycle rules on the two seeded lifecycles, built in memory. */
public class LifeCycleRulesTest {

    /**
     * The ids 1 to 5 are what the choice lists report.
     */
    private final Status draft = status(1), ready = status(2), approved = status(3), expired = status(4), valid = status(5);
    /**
     * Each step takes its status, an autostep flag and its order.
     */
    private final DocumentLifeCycle with = lifeCycle(LifeCycleCode.WITH_APPROVE, step(draft, false, 1), step(ready, false, 2),
            step(approved, true, 3), step(expired, false, 4));
    private final DocumentLifeCycle without = lifeCycle(LifeCycleCode.WITHOUT_APPROVE, step(draft, false, 1),
            step(valid, true, 2), step(expired, false, 3));
    private final INotificationService notifications = mock(INotificationService.class);
    private final LifeCycleService service = new LifeCycleService(null, notifications);

    @Test
    public void autoStepMovesOnOnlyFromAnAutostepAndWrapsToTheFirst() {
        // From an autostep the status moves to the next step; from ready or expired, which are not
        // autosteps, it stays.
        assertSame(expired, autoStep(version(with, approved)));
        assertSame(expired, autoStep(version(without, valid)));
        assertSame(ready, autoStep(version(with, ready)));
        assertSame(expired, autoStep(version(with, expired)));
        // When the autostep is the last step, the move wraps round to the first.
        DocumentLifeCycle closed = lifeCycle(LifeCycleCode.WITHOUT_APPROVE, step(draft, false, 1), step(valid, true, 2));
        assertSame(draft, autoStep(version(closed, valid)));
    }

    @Test
    public void unchangedStatusResetsToTheFirstStepExceptAtTheLast() {
        // A status equal to the previous version's goes back to draft unless it is the last step,
        // expired, which stays; no notification is sent in any case.
        assertSame(draft, update(version(with, ready), version(with, ready)));
        assertSame(draft, update(version(without, valid), version(without, valid)));
        assertSame(expired, update(version(with, expired), version(with, expired)));
        assertSame(expired, update(version(without, expired), version(without, expired)));
        verifyNoMoreInteractions(notifications);
    }

    @Test
    public void statusChoicesOfferTheNeighboursOfTheCurrentStep() {
        CommonRepository repository = mock(CommonRepository.class);
        ILifeCycleService lifeCycles = mock(ILifeCycleService.class);
        when(lifeCycles.byRequireApproveFlag(true)).thenReturn(with);
        when(lifeCycles.byRequireApproveFlag(false)).thenReturn(without);
        StatusService statuses = new StatusService(repository, lifeCycles);
        Status[] current = {ready, approved, expired};
        // Version ids 0, 1 and 2 map to versions at ready, approved and expired.
        for (long i = 0; i < current.length; i++) {
            when(repository.get(DocumentVersion.class, i)).thenReturn(version(with, current[(int) i]));
        }
        DocumentVersion wiki = version(with, ready);
        wiki.getDocument().setIsWiki(true);
        when(repository.get(DocumentVersion.class, 9L)).thenReturn(wiki);

        // Without a version the first two steps are offered, draft and ready; with one, its own
        // status comes first: ready then draft and approved, approved then ready and draft,
        // expired then draft.
        assertEquals(Arrays.asList(1L, 2L), ids(statuses.all(null, true)));
        assertEquals(Arrays.asList(2L, 1L, 3L), ids(statuses.all(0L, true)));
        assertEquals(Arrays.asList(3L, 2L, 1L), ids(statuses.all(1L, true)));
        assertEquals(Arrays.asList(4L, 1L), ids(statuses.all(2L, true)));
        // a version in the other lifecycle starts at the first step of the one asked for
        assertEquals(Arrays.asList(1L, 5L), ids(statuses.all(1L, false)));
        // A wiki version gets no choices.
        assertEquals(Arrays.asList(), ids(statuses.all(9L, true)));
    }

    private Status autoStep(DocumentVersion version) {
        service.autoStep(version);
        return version.getStatus();
    }

    private Status update(DocumentVersion version, DocumentVersion previous) {
        service.updateStatus(version, previous, null);
        return version.getStatus();
    }

    private static List<Long> ids(List<MasterDataDto> choices) {
        return choices.stream().map(x -> Long.valueOf(x.getId())).collect(Collectors.toList());
    }

    private static Status status(long id) {
        // The titles are left empty; only the id matters in these tests.
        Status status = new Status(new HashMap<>());
        status.setId(id);
        return status;
    }

    private static LifeCycleStep step(Status status, boolean autoStep, int order) {
        return new LifeCycleStep(status, autoStep, order);
    }

    private static DocumentLifeCycle lifeCycle(LifeCycleCode code, LifeCycleStep... steps) {
        return new DocumentLifeCycle(Arrays.asList(steps), code.getLifeCycleName());
    }

    private DocumentVersion version(DocumentLifeCycle lifeCycle, Status status) {
        Document document = new Document();
        document.setIsWiki(false);
        DocumentVersion version = new DocumentVersion();
        version.setDocument(document);
        version.setLifeCycle(lifeCycle);
        version.setStatus(status);
        // Approval is required only for versions in the lifecycle whose name matches
        // WITH_APPROVE's.
        version.setApprovalRequired(lifeCycle.getName().equals(LifeCycleCode.WITH_APPROVE.getLifeCycleName()));
        return version;
    }
}
