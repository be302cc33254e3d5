package bps.module.dms.service.master;

import bps.core.repository.CommonRepository;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.document.DocumentLifeCycle;
import bps.module.dms.model.document.DocumentVersion;
import bps.module.dms.model.lifecycle.LifeCycleCode;
import bps.module.dms.model.lifecycle.LifeCycleStep;
import bps.module.dms.model.master.Status;
import bps.module.dms.service.lifecycle.ILifeCycleService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Class for document status service management. All business logic for document status
 * placed in here.
 */
@Service
public class StatusService extends BaseMasterDataService<Status> implements IStatusService {

    private ILifeCycleService lifeCycleService;

    /**
     * Document status service constructor. All inheritors almost always needed
     * CommonRepository, so move one here.
     *
     * @param repository             common repository for all master data services
     * @param bpsLifeCycleService    lifeCycle service
     */
    @Autowired
    public StatusService(CommonRepository repository,
                         ILifeCycleService bpsLifeCycleService) {
        super.setCommonRepository(repository);
        this.lifeCycleService = bpsLifeCycleService;
    }

    @Override
    Class<Status> getTypeClass() {
        return Status.class;
    }

    /**
     * Always true, so deleting an existing status always throws constraint_violation. A missing id
     * still passes silently, because delete checks for null first.
     */
    @Override
    boolean isUsed(long id) {
        // Used in many lifecycles.
        return true;
    }

    @Override
    public Status newInstance() {
        return new Status();
    }

    @Override
    @Transactional
    public List<MasterDataDto> all(Long documentVersionId, Boolean approve) {
        // Returned Object
        List<MasterDataDto> result = new ArrayList<>();

        // Select next and prev steps.
        String goalLifeCycleName = LifeCycleCode.WITH_APPROVE.getLifeCycleName();
        // approve must not be null, because unboxing it here throws NullPointerException.
        if (!approve) {
            goalLifeCycleName = LifeCycleCode.WITHOUT_APPROVE.getLifeCycleName();
        }
        DocumentVersion documentVersion =
                getCommonRepository().get(DocumentVersion.class, documentVersionId);

        // Wiki documents have no lifecycle steps to offer.
        if ((documentVersion != null) && (documentVersion.getDocument().getIsWiki())) {
            return new ArrayList<>();
        }
        // Current step order number, default 1 (first position)
        int currentStatusNumber = 1;
        // A null version, such as one not yet saved, offers choices starting from step 1.
        if (documentVersion != null) {
            // If current status has life cycle with approve flag equal to required.
            Status currStatus = documentVersion.getStatus();
            Optional<LifeCycleStep> currStep =
                    documentVersion
                            .getLifeCycle()
                            .getSteps()
                            .stream()
                            .filter(x -> Objects.equals(x.getStatus()
                                            .getId(),
                                    currStatus.getId()))
                            .findFirst();
            if (currStep.isPresent()) {
                // If the version's lifecycle differs from the one the category now requires, the
                // position stays at 1. Choices then start at the beginning of the target
                // lifecycle.
                if (Objects.equals(
                        documentVersion.getLifeCycle().getName(),
                        goalLifeCycleName)) {
                    // Document version lifecycle has approve flag as described in
                    // category master data,
                    // so for current status use actual order number
                    currentStatusNumber = currStep.get().getOrderNumber();
                }
            }
        }

        // Get next steps
        DocumentLifeCycle lifeCycle = lifeCycleService.byRequireApproveFlag(approve);
        // Neighbours are taken by list index (i - 1, i + 1, 0), so the list must already be in
        // order-number order. If no step matches currentStatusNumber, the result is empty.
        for (int i = 0; i < lifeCycle.getSteps().size(); i++) {
            LifeCycleStep step = lifeCycle.getSteps().get(i);

            if (step.getOrderNumber() == currentStatusNumber) {
                // Current step.
                result.add(new MasterDataDto(step.getStatus().getTitle(),
                        step.getStatus().getId().toString()));

                // The last step (Expired) offers only itself and the first step.
                if (i == lifeCycle.getSteps().size() - 1) {
                    // Last position => add first step.
                    LifeCycleStep nextStep = lifeCycle.getSteps().get(0);
                    result.add(new MasterDataDto(nextStep.getStatus().getTitle(),
                            nextStep.getStatus().getId().toString()));
                } else if (step.getAutoStep() && i != 0) {
                    // Have access to step up (autostep) and down (on approve)
                    LifeCycleStep prevStep = lifeCycle.getSteps().get(i - 1);
                    result.add(new MasterDataDto(prevStep.getStatus().getTitle(),
                            prevStep.getStatus().getId().toString()));

                    // Have access to first step.
                    LifeCycleStep firstStep = lifeCycle.getSteps().get(0);
                    result.add(new MasterDataDto(firstStep.getStatus().getTitle(),
                            firstStep.getStatus().getId().toString()));
                } else {
                    // The first step offers itself and the next step. A middle step offers itself,
                    // the previous step and the next step, for example Ready for Approval, Draft
                    // and Approved. Reaching here means i is not the last index, so i + 1 exists.
                    if (i != 0) {
                        // Have access to step down
                        LifeCycleStep prevStep = lifeCycle.getSteps().get(i - 1);
                        result.add(new MasterDataDto(prevStep.getStatus().getTitle(),
                                prevStep.getStatus().getId().toString()));
                    }
                    // Have access to step up.
                    LifeCycleStep nextStep = lifeCycle.getSteps().get(i + 1);
                    result.add(new MasterDataDto(nextStep.getStatus().getTitle(),
                            nextStep.getStatus().getId().toString()));
                }
                // Have access only to next and prev in sequence.
                break;
            }
        }

        return result;
    }

    @Override
    @Transactional
    public Status getFirst() {
        // Takes the first step by list position in the approval lifecycle, which is Draft in the
        // seeded data.
        return lifeCycleService
                .byRequireApproveFlag(true)
                .getSteps()
                .get(0)
                .getStatus();
    }
}
