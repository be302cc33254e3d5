/*
 * Serves tag master data under /dms/master/tag through the inherited master-data handling, backed
 * by an ITagService. The class is limited to DMS_ADMIN, but its JSON lookup also admits managers
 * and users and returns either every tag or only those matching a term.
 */
package bps.module.dms.controller;

import bps.module.dms.dto.MasterDataDto;
import bps.module.dms.model.master.Tag;
import bps.module.dms.service.master.ITagService;

import java.util.List;

import javax.websocket.server.PathParam;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.SessionAttributes;

@Controller
@RequestMapping("/dms/master/tag")
@PreAuthorize("hasRole('DMS_ADMIN')")
@SessionAttributes(names = BaseMasterDataController.FILTER_NAME)
public class TagController extends BaseMasterDataController<Tag> {
	protected final static String ID = "master.tag";

	@Autowired
	public TagController(ITagService tagService) {
		setService(tagService);
	}

	@Override
	String getContext() {
		return "tag";
	}
	
	/**
	 * This method-level rule replaces the class-level DMS_ADMIN check, so all three DMS roles can
	 * call the lookup.
	 */
	@PreAuthorize("hasAnyRole('DMS_ADMIN', 'DMS_MANAGER', 'DMS_USER')")
	@RequestMapping(value = "/master-data-with-term.json", produces = MediaType.APPLICATION_JSON_VALUE)	
	@ResponseBody
	public List<MasterDataDto> getMasterDataWithTerm(@PathParam("term") String term) {
		// A null or blank term returns every tag. Otherwise the cast relies on the constructor
		// having passed an ITagService to setService.
		if (term == null || term.trim().isEmpty())
			return getService().all();
		return ((ITagService)getService()).like(term);
	}
	
	public static String getID(){
		return ID;
	}

}
