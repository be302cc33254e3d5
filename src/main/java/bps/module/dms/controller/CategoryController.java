/*
 * Exposes the inherited master-data handlers for categories under /dms/master/category, backed by
 * the injected ICategoryService. Its context "category" selects views under dms/master/category,
 * and the class-level rule restricts access to DMS_ADMIN except where an inherited method sets its
 * own rule.
 */
package bps.module.dms.controller;

import bps.module.dms.model.master.Category;
import bps.module.dms.service.master.ICategoryService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.SessionAttributes;

@Controller
@RequestMapping(value = "/dms/master/category")
@PreAuthorize("hasRole('DMS_ADMIN')")
@SessionAttributes(names = { BaseMasterDataController.FILTER_NAME })
public class CategoryController extends BaseMasterDataController<Category> {

	protected static final String ID = "master.category";

	@Autowired
	public CategoryController(final ICategoryService categoryService) {
		setService(categoryService);
	}

	@Override
	String getContext() {
		return "category";
	}

	public static String getID() {
		return ID;
	}
}
