/*
 * Exposes the inherited master-data handlers for classifications under /dms/master/classification,
 * wiring in IClassificationService through setService. Its context "classification" picks the
 * views and redirect paths, and the session keeps the shared master-data filter under
 * BaseMasterDataController's FILTER_NAME key.
 */
package bps.module.dms.controller;

import bps.module.dms.model.master.Classification;
import bps.module.dms.service.master.IClassificationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.SessionAttributes;

@Controller
@RequestMapping(value = "/dms/master/classification")
@PreAuthorize("hasRole('DMS_ADMIN')")
@SessionAttributes(names = { BaseMasterDataController.FILTER_NAME })
public class ClassificationController extends BaseMasterDataController<Classification> {

	protected static final String ID = "master.classification";

	@Autowired
	public ClassificationController(IClassificationService classificationService) {
		setService(classificationService);
	}

	@Override
	String getContext() {
		return "classification";
	}

	public static String getID() {
		return ID;
	}
}
