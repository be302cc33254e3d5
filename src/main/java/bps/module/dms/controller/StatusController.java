/*
 * Serves document statuses as master data through BaseMasterDataController, with "status" as the
 * context. It adds a JSON endpoint that lists statuses for a document version. That endpoint is
 * open to DMS users as well as admins and managers. After it runs, accessService.filterStatuses is
 * evaluated on the result with the user and document id.
 */
package bps.module.dms.controller;

import bps.module.admin.model.User;
import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.master.Status;
import bps.module.dms.service.master.IStatusService;

import java.util.List;

import javax.websocket.server.PathParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttributes;

/**
 * Статусы документов
 */
@Controller
@RequestMapping("/dms/master/status")
@SessionAttributes(names = BaseMasterDataController.FILTER_NAME)
public class StatusController extends BaseMasterDataController<Status> {

    protected static final String ID = "master.status";

    @Override
    String getContext() {
        return "status";
    }

    @PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')")
    @RequestMapping(value = "/master-data-with-approve.json", produces = "application/json")
    @PostAuthorize("@accessService.filterStatuses(returnObject, #user, #documentId)")
    public @ResponseBody
    List<MasterDataDto> getMasterDataWithApprove(
            @PathParam(value = "documentId") Long documentId,
            @PathParam(value = "documentVersionId") Long documentVersionId,
            @RequestParam(value = "approve", required = false, defaultValue = "true") Boolean approveRequired,
            User user) {

        return ((IStatusService) getService()).all(documentVersionId, approveRequired);
    }

    @Autowired
    public StatusController(IStatusService statusService) {
        this.setService(statusService);
    }

    public static String getID() {
        return ID;
    }
}
