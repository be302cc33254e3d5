/*
 * Seeds the two document lifecycles, one with an approval stage and one without, and moves a
 * document version's status along their ordered steps. init creates both lifecycles once, when
 * none exist yet. byRequireApproveFlag finds one of them by its seeded name, and
 * getApproveRequestStatusId reuses that lookup. updateStatus reacts to a status edit by resetting
 * the status, recording an approval or sending notifications, while autoStep moves a version past
 * a step flagged as automatic. Both of these work on the version's own lifecycle and find its
 * current step by matching status ids.
 */
package bps.module.dms.service.lifecycle;

import static bps.core.repository.common.Condition.equal;

import bps.core.repository.CommonRepository;
import bps.core.repository.common.Filter;
import bps.module.admin.model.User;
import bps.module.dms.model.document.DocumentLifeCycle;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.lifecycle.LifeCycleCode;
import bps.module.dms.model.lifecycle.LifeCycleStep;
import bps.module.dms.model.master.Status;
import bps.module.dms.service.notification.INotificationService;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service to manipulate with lifecycles.
 */
@Service
public class LifeCycleService implements ILifeCycleService {

    /**
     * Step order numbers start at 1. The approval lifecycle has four steps and the other has
     * three.
     */
    public static final short FIRST_STEP = 1;
    public static final short SECOND_STEP = 2;
    public static final short THIRD_STEP = 3;
    public static final short FOURTH_STEP = 4;

    /**
     * Used by init to seed the lifecycles and by byRequireApproveFlag to find them by name.
     */
    private CommonRepository commonRepository;
    /**
     * Sends the approval and ready-to-approve notifications raised by updateStatus.
     */
    private INotificationService notificationService;

    /**
     * LifeCycleService constructor.
     *
     * @param bpsCommonRepository   common repository
     * @param bpsNotificationService notification component
     */
    @Autowired
    public LifeCycleService(CommonRepository bpsCommonRepository,
                            INotificationService bpsNotificationService) {
        this.commonRepository = bpsCommonRepository;
        this.notificationService = bpsNotificationService;
    }

    /**
     * Initialize lifecycle on first inject to context.
     */
    @PostConstruct
    @Transactional
    public void init() {
        // Seeding runs only when no lifecycle exists at all, so a restart does not create
        // duplicates, and a database holding even one lifecycle gets nothing created.
        if (commonRepository.count(DocumentLifeCycle.class) == 0) {
            // Create with approve lifecycle
            DocumentLifeCycle documentLifeCycleWithApproval = new DocumentLifeCycle();
            documentLifeCycleWithApproval.setName(LifeCycleCode.WITH_APPROVE.getLifeCycleName());

            // Create draft status
            HashMap<String, String> draftTitles = new HashMap<>();
            // Status titles are keyed by language code, and every seeded status fills both EN and
            // DE.
            draftTitles.put("EN", "Draft");
            draftTitles.put("DE", "Entwurf");
            // Draft and Expired are each built once and added to both lifecycles, so the two
            // lifecycles share these Status instances.
            Status draftStatus = new Status(draftTitles);

            // Create expired status
            HashMap<String, String> titles = new HashMap<>();
            titles.put("EN", "Expired");
            titles.put("DE", "Abgelaufen");
            Status expiredStatus = new Status(titles);

            // The with-approval sequence is Draft (1), Ready for Approval (2), Approved (3) and
            // Expired (4), and only Approved carries the auto-step flag.
            documentLifeCycleWithApproval
                    .getSteps()
                    .add(new LifeCycleStep(draftStatus, Boolean.FALSE, FIRST_STEP));
            titles = new HashMap<>();
            titles.put("EN", "Ready for Approval");
            titles.put("DE", "Bereit zur Genehmigung");
            documentLifeCycleWithApproval
                    .getSteps()
                    .add(new LifeCycleStep(new Status(titles), Boolean.FALSE, SECOND_STEP));
            titles = new HashMap<>();
            titles.put("EN", "Approved");
            titles.put("DE", "Genehmigt");
            documentLifeCycleWithApproval
                    .getSteps()
                    .add(new LifeCycleStep(new Status(titles), Boolean.TRUE, THIRD_STEP));
            documentLifeCycleWithApproval
                    .getSteps()
                    .add(new LifeCycleStep(expiredStatus, Boolean.FALSE, FOURTH_STEP));

            // Create without approve lifecycle
            DocumentLifeCycle documentLifeCycleWithoutApproval = new DocumentLifeCycle();
            // The without-approval sequence is Draft (1), Valid (2, the only auto step) and
            // Expired (3), so its last order number is THIRD_STEP rather than FOURTH_STEP, which
            // updateStatus relies on when it detects the last step.
            documentLifeCycleWithoutApproval.setName(LifeCycleCode.WITHOUT_APPROVE.getLifeCycleName());
            documentLifeCycleWithoutApproval
                    .getSteps()
                    .add(new LifeCycleStep(draftStatus, Boolean.FALSE, FIRST_STEP));
            titles = new HashMap<>();
            titles.put("EN", "Valid");
            titles.put("DE", "G\u00fcltig");
            documentLifeCycleWithoutApproval
                    .getSteps()
                    .add(new LifeCycleStep(new Status(titles), Boolean.TRUE, SECOND_STEP));
            documentLifeCycleWithoutApproval
                    .getSteps()
                    .add(new LifeCycleStep(expiredStatus, Boolean.FALSE, THIRD_STEP));

            // Both lifecycles are passed to a single bulk save, and the shared Draft and Expired
            // statuses are reached through the steps of each.
            commonRepository.saveBulk(Arrays.asList(documentLifeCycleWithApproval,
                                                    documentLifeCycleWithoutApproval));
        }
    }

    @Transactional
    @Override
    public DocumentLifeCycle byRequireApproveFlag(Boolean flag) {
        // A null flag returns null instead of picking either lifecycle, so callers that go on to
        // read the steps must pass true or false.
        if (flag == null) {
            return null;
        }
        // Lifecycles are found by the name init gave them, not by id.
        if (flag) {
            return commonRepository.find(
                    DocumentLifeCycle.class,
                    new Filter()
                            .where(
                                    equal("name", LifeCycleCode.WITH_APPROVE.getLifeCycleName())
                            )
            );
        }
        return commonRepository.find(
                DocumentLifeCycle.class,
                new Filter()
                        .where(
                                equal("name", LifeCycleCode.WITHOUT_APPROVE.getLifeCycleName())
                        )
        );
    }

    @Transactional
    @Override
    public void updateStatus(DocumentVersion documentVersion, DocumentVersion prevVersion,
                             User user) {
        // Wiki documents skip all lifecycle handling, and their status is left untouched.
        if (documentVersion.getDocument().getIsWiki()) {
            return;
        }
        // Sort steps to apply logic.
        documentVersion
                .getLifeCycle()
                .getSteps()
                .sort(Comparator.comparingInt(LifeCycleStep::getOrderNumber));
        // The sort above reorders the lifecycle's own step list, so get(0) below is the step with
        // the lowest order number and the next-step search finds order plus one. The current step
        // is matched by status id, and if no step matches, nothing happens.
        documentVersion
                .getLifeCycle()
                .getSteps()
                .stream()
                .filter(x -> Objects.equals(x.getStatus().getId(), documentVersion
                        .getStatus()
                        .getId()))
                .findFirst()
                .ifPresent(x -> {
                    // An unchanged status on a step that is not the last sends the version back to
                    // the first step. For example, keeping Approved (order 3, with approval)
                    // returns it to Draft, while Expired (order 4 with approval, 3 without) stays
                    // as it is. A null prevVersion always takes the else branch.
                    if (prevVersion != null && Objects.equals(x.getStatus().getId(), prevVersion
                            .getStatus()
                            .getId())) {
                        // Status is unchanged compared with the previous version.
                        if ((documentVersion.getApprovalRequired() && x.getOrderNumber() == FOURTH_STEP)
                                || (!documentVersion.getApprovalRequired() && x.getOrderNumber() == THIRD_STEP)) {
                            // if last - exit
                            return;
                        }

                        // Update status with first step
                        documentVersion.setStatus(documentVersion.getLifeCycle().getSteps().get(0)
                                                                 .getStatus());

                    } else {
                        // Reaching an auto step in an approval lifecycle records the approval: the
                        // executor becomes the approver, today becomes the approval date, and an
                        // approval notification is sent. In the seeded data this is the Approved
                        // step (order 3).
                        if (x.getAutoStep() && documentVersion.getApprovalRequired()) {
                            documentVersion.setApprover(user);
                            documentVersion.setApprovalDate(LocalDate.now());
                            // Send notification about document approval.
                            notificationService.notifyDocumentApproval(documentVersion.getDocument());
                        }

                        // Find next step.
                        Optional<LifeCycleStep> nextStep = documentVersion
                                .getLifeCycle()
                                .getSteps()
                                .stream()
                                .filter(y -> y.getOrderNumber() > x.getOrderNumber())
                                .findFirst();

                        // Check if next step autostep true and send notifications.
                        nextStep.ifPresent(y -> {
                            // Because the steps are sorted, this is the step that immediately
                            // follows. For example, moving to Ready for Approval (order 2) finds
                            // Approved (order 3, auto) and sends the ready-to-approve
                            // notification. The last step has no next step, so it sends nothing.
                            if (documentVersion.getApprovalRequired() && y.getAutoStep()) {
                                notificationService.notifyReadyToApprove(documentVersion.getDocument());
                            }
                        });
                    }
                });
    }

    @Transactional
    @Override
    public void autoStep(DocumentVersion documentVersion) {
                // Only a current step flagged as auto moves the version on. Any other step, or a
                // status that matches no step, leaves the version unchanged.
                documentVersion
                .getLifeCycle()
                .getSteps()
                .stream()
                .filter(x -> Objects.equals(x.getStatus().getId(), documentVersion
                        .getStatus()
                        .getId()))
                        .findFirst().ifPresent(x -> {
                            if (x.getAutoStep()) {
                                // The next step is the first one with a higher order number in a
                                // sorted stream, which leaves the stored list order unchanged. If
                                // no step is higher, the status wraps to the list's first element,
                                // which is not re-sorted here. For example, Approved (3) advances
                                // to Expired (4), and Valid (2) advances to Expired (3).
                                LifeCycleStep nextStep = documentVersion.getLifeCycle().getSteps().stream().sorted(Comparator.comparingInt(LifeCycleStep::getOrderNumber)).filter(y -> y.getOrderNumber() > x.getOrderNumber()).findFirst()
                                        .orElse(documentVersion
                                                .getLifeCycle()
                                                .getSteps()
                                                .get(0));
                                documentVersion.setStatus(nextStep.getStatus());
                            }
                        });
    }

    @Transactional
    @Override
    public Optional<Long> getApproveRequestStatusId() {
        // Order 2 of the with-approval lifecycle is the step just before the auto Approved step,
        // which is Ready for Approval in the seeded data. The result is empty if no step has that
        // order.
        Optional<LifeCycleStep> step = this.byRequireApproveFlag(true)
                .getSteps()
                .stream()
                .filter(x -> x.getOrderNumber() == SECOND_STEP).findFirst();
        return step.map(lifeCycleStep -> lifeCycleStep.getStatus().getId());
    }
}
